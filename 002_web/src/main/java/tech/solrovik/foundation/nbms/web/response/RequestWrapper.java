package tech.solrovik.foundation.nbms.web.response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the body once getContentAsString() has read it, and serves it again to the later readers.
 * Until then the request passes on unread. A form or multipart body is left to the container, which
 * parses it into parameters and parts; those describe it instead.
 */
public class RequestWrapper extends HttpServletRequestWrapper {
    private byte[] body;

    public RequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public String getContentAsString() throws IOException {
        String type = getContentType() == null ? "" : getContentType().toLowerCase();
        if (getCharacterEncoding() == null) {
            // This filter runs before Boot's encoding filter; parameters parsed now keep this charset.
            setCharacterEncoding(StandardCharsets.UTF_8.name());
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            StringJoiner params = new StringJoiner("&");
            getParameterMap().forEach((name, values) -> Arrays.stream(values).forEach(v -> params.add(name + "=" + v)));
            return params.toString();
        }
        if (type.startsWith("multipart/")) {
            try {
                return "parts " + getParts().stream().map(Part::getName).collect(Collectors.joining(","));
            } catch (ServletException | IllegalStateException e) {
                // Spring meets the same failure when it reads the parts, and answers it.
                return "unreadable parts: " + e.getMessage();
            }
        }
        if (body == null) {
            body = IOUtils.toByteArray(super.getInputStream());
        }
        return new String(body, charset());
    }

    private Charset charset() {
        return getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(getCharacterEncoding());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            return super.getInputStream();
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        return body == null ? super.getReader() : new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }
}
