/*
 * Wraps each request in RequestWrapper and passes that wrapper down the chain. Beforehand it
 * writes one multi-line log entry when the servlet path matches any Ant pattern from
 * ApiProperties.getLogging(). Bodies are logged only for POST, PUT and PATCH. An ApiException
 * thrown out of the chain is written as a SpringResponse JSON body whose code is also the HTTP
 * status; other exceptions propagate unchanged.
 */
package tech.solrovik.foundation.nbms.web.response;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;

/**
 * Logs a request description for paths that match the configured patterns. Turns an
 * ApiException that escapes the chain into a JSON error body.
 */
public class LoggingFilter implements Filter
{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private ApiProperties prop;
    private ObjectMapper om;

    public LoggingFilter(ApiProperties prop, ObjectMapper om){this.prop = prop;this.om = om;}

    private AntPathMatcher matcher = new AntPathMatcher();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // This wrapper, not the original request, is passed to chain.doFilter below, so downstream
        // code receives the object whose body was read for the log.
        RequestWrapper requestWrapper = new RequestWrapper((HttpServletRequest) request);

        StringBuilder sb = new StringBuilder();

        boolean isLogging = false;
        if(prop.getLogging() != null){
            for(String pt : prop.getLogging()){
                isLogging = isLogging || matcher.match(pt, requestWrapper.getServletPath());
            }
        }
        if(isLogging){
            sb.append(" ====== REQUEST BEGIN ====== \n");
            sb.append(" Path: ").append(requestWrapper.getServletPath()).append(" \n");
            sb.append(" Query: ").append(requestWrapper.getQueryString()).append(" \n");
            sb.append(" Headers: \n");
            Enumeration<String> headerNames = requestWrapper.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                sb.append(" \t ").append(name).append(": ").append(requestWrapper.getHeader(name)).append(" \n");
            }
            // The method comparison ignores case; bodies of GET, DELETE and other requests are
            // left out of the log.
            if (requestWrapper.getMethod().equalsIgnoreCase("post")
                    || requestWrapper.getMethod().equalsIgnoreCase("put")
                    || requestWrapper.getMethod().equalsIgnoreCase("patch")
            ) {
                sb.append(" body: ").append(requestWrapper.getContentAsString()).append(" \n");
            }
            sb.append(" ------ \n");
            logger.info(sb.toString());
        }

        // Only ApiException is caught here; the status comes from SpringResponse(e).getCode(),
        // which is the exception's own code.
        try {
            chain.doFilter(requestWrapper, response);
        }catch (ApiException e){
            HttpServletResponse hsr = (HttpServletResponse) response;
            SpringResponse sr = new SpringResponse(e);
            hsr.setStatus(sr.getCode());  // 捕捉到异常异常，设置返回 HTTP 状态码
            // APPLICATION_JSON_UTF8 renders as application/json;charset=UTF-8.
            hsr.setContentType(MediaType.APPLICATION_JSON_UTF8.toString());  // 指定响应数据类型为 JSON
            hsr.getWriter().print(om.writeValueAsString(sr));  // 返回 JSON 格式错误信息
        }
    }
}
