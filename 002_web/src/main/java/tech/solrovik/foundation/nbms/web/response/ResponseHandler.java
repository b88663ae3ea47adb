/*
 * Wraps controller results and errors in SpringResponse envelopes. Validation failures become 400
 * with a list of field@message strings. ApiException keeps its own code. Any other
 * RuntimeException becomes 400, with the stack trace attached only in debug mode. beforeBodyWrite
 * passes entities, resources, byte arrays, streams and springfox types through untouched. It wraps
 * lists as one page and LinkedHashMaps through their status and message keys. Strings are
 * pre-serialized to JSON text, and any other value becomes data with code 200. A SpringResponse
 * body, such as the ones these handlers return, passes through unchanged.
 */
package tech.solrovik.foundation.nbms.web.response;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

import springfox.documentation.spring.web.json.Json;
import springfox.documentation.swagger.web.SwaggerResource;
import springfox.documentation.swagger.web.UiConfiguration;

@ControllerAdvice
public class ResponseHandler implements ResponseBodyAdvice<Object> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private ApiProperties prop;
    private ObjectMapper om;

    public ResponseHandler(ApiProperties prop, ObjectMapper om){this.prop = prop;this.om = om;}

    /**
     * 捕获参数校验异常
     * @param ex ex
     * @return error
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public SpringResponse handleException(MethodArgumentNotValidException ex){
        // Example: the field name with the message "must not be blank" becomes the entry
        // "name@must not be blank" in data.
        List<FieldError> errors = ex.getBindingResult().getFieldErrors();
        List<String> errorDetails = new ArrayList<>();
        for (FieldError fieldError : errors) {
            errorDetails.add(fieldError.getField()+"@"+fieldError.getDefaultMessage());
        }
        SpringResponse errorResponse = new SpringResponse();
        errorResponse.setCode(400);
        errorResponse.setStatus(400);
        errorResponse.setMessage("参数错误");
        errorResponse.setData(errorDetails);
        return errorResponse;
    }

    /**
     * 捕获 ApiException 异常
     * @param exp exp
     * @param resp resp
     * @return msg
     */
    @ExceptionHandler(ApiException.class)
    @ResponseBody
    public SpringResponse handleException(ApiException exp, HttpServletResponse resp){
        // exp.getCode() serves as the body code, the body status and the HTTP status line of the
        // response.
        SpringResponse errorResponse = new SpringResponse();
        errorResponse.setCode(exp.getCode());
        errorResponse.setStatus(exp.getCode());
        errorResponse.setMessage(exp.getMessage());
        errorResponse.setSubcode(exp.getSubcode());
        errorResponse.setSubmessage(exp.getSubmessage());
        errorResponse.setData(exp.getExtra());
        resp.setStatus(exp.getCode());
        return errorResponse;
    }

    /**
     * 捕获 RuntimeException 异常
     * @param exp exp
     * @param resp resp
     * @return msg
     */
    @ExceptionHandler(RuntimeException.class)
    @ResponseBody
    public SpringResponse handleException(RuntimeException exp, HttpServletResponse resp){
        // printStackTrace writes to standard error, not through the logger.
        exp.printStackTrace();
        SpringResponse errorResponse = new SpringResponse(exp);
        // In debug mode the data holds the StackTraceElement array; otherwise it is null, and the
        // NON_NULL inclusion on SpringResponse drops it from the JSON.
        errorResponse.setData(prop.isDebug() ? exp.getStackTrace() : null);
        resp.setStatus(400);
        return errorResponse;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true applies the advice to every return type and converter, so all filtering
        // happens in beforeBodyWrite.
        return true;
    }

    /**
     * Entities, raw bytes, streams, resources and springfox types are returned untouched.
     * Everything after that is forced to JSON content type.
     */
    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        // 预先排除
        if (
                (body instanceof ResponseEntity) ||
                        // MVC hands over the body of a ResponseEntity, so the return type tells it
                        ResponseEntity.class.isAssignableFrom(returnType.getParameterType()) ||
                        (body instanceof Resource) ||
                        // raw bytes go to the byte-array converter as they are
                        (body instanceof byte[]) ||
                        (body instanceof UiConfiguration) ||
                        (body instanceof InputStream) ||
                        (body instanceof OutputStream) ||
                        (body instanceof SwaggerResource)
        ){ return body; }

        // 拦截返回值 body
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON_UTF8);

        // These bodies already have their final shape and get no second envelope, though the JSON
        // content type set above still applies.
        if (body instanceof SpringResponse || body instanceof Json){
            return body;
        }
        // For a plain list, PageInfo treats all items as one page starting at page 1; a PageHelper
        // Page list carries its query's paging values instead.
        if(body instanceof List){
            // springfox returns its resource listing as a list of SwaggerResource, detected from
            // element 0. An empty list therefore goes on to become an empty page.
            if(((List) body).size() > 0 && ((List) body).get(0) instanceof SwaggerResource){return body;}
            return new SpringResponse(new PageInfo((List)body));
        }
        // Only LinkedHashMap matches here; a HashMap or other Map falls through to the generic
        // wrap at the end.
        if(body instanceof LinkedHashMap){return new SpringResponse((LinkedHashMap<String, Object>) body);}
        // String return values are normally written by the string converter, which expects text,
        // so the envelope is serialized to a JSON string here instead of being returned as an
        // object.
        if (body instanceof String){
            try {
                return om.writeValueAsString(new SpringResponse(200, 200, "SUCCESS", body));
            } catch (JsonProcessingException e) {
                // Example fallback: the body ok yields {"code": 200, "status": 200, "message":
                // "SUCCESS", "data": "ok"}.
                return "{\"code\": 200, \"status\": 200, \"message\": \"SUCCESS\", \"data\": \"" + body + "\"}";
            }
        }
        // Any other value, such as a DTO or a number, becomes data with code and status 200 and
        // message SUCCESS.
        return new SpringResponse(200, 200, "SUCCESS", body);
    }
}
