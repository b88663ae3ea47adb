/*
 * Builds a servlet CORS filter from the bound CorsProperties, but only when the nbms.cors.enabled
 * property is present and not false. The domain, method, header and expose values are copied into
 * one CorsConfiguration that also allows credentials. That configuration is mapped to every
 * request path through a URL-based source, and the filter returned from the bean wraps that
 * source.
 */
package tech.solrovik.foundation.nbms.web.cors;

import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

/**
 * 实现跨域CORS，只能配置一份通用的全局配置，更精细化的可以测试类中自行扩展
 */
@Configuration
@EnableConfigurationProperties(CorsProperties.class)
public class CorsAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    public CorsProperties corsProperties;

    /**
     * 仅在配置有如下配置的时候, 构造corsFilter对象
     * <p>nbms:
     * <p>   cors:
     * <p>       enabled: true
     * <p>       domain: 允许跨域的请求域名
     * <p>       method: GET,POST,PUT,OPTIONS,DELETE,PATCH
     * <p>       header: Origin,Authorization,X-Forwarded-For,Accept,Content-Type,anchore-token
     * <p>       expose: Access-Control-Allow-Origin,Access-Control-Allow-Credentials
     * @return CorsFilter instance
     */
    @Bean
    @ConditionalOnProperty(name = "nbms.cors.enabled")
    public CorsFilter corsFilter() {

        // Guava's ImmutableList.copyOf throws NullPointerException on a null source or a null
        // element, so every list property must be set whenever the filter is enabled.
        CorsConfiguration configuration = new CorsConfiguration();
        // 按照参加属性配置, 设定允许跨域的请求域名
        configuration.setAllowedOrigins(ImmutableList.copyOf(corsProperties.getDomain()));
        // 按照参加属性配置, 设定允许的请求方法
        configuration.setAllowedMethods(ImmutableList.copyOf(corsProperties.getMethod()));
        // Responses to the listed origins then carry Access-Control-Allow-Credentials: true,
        // letting browsers send cookies and authorization headers with cross-origin requests.
        configuration.setAllowCredentials(true);
        // 按照参加属性配置, 设定允许的请求头信息
        configuration.setAllowedHeaders(ImmutableList.copyOf(corsProperties.getHeader()));
        // 按照参加属性配置, 设定暴露的返回头信息
        configuration.setExposedHeaders(ImmutableList.copyOf(corsProperties.getExpose()));

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // 对接口配置统一的CORS全局跨域规则
        source.registerCorsConfiguration("/**", configuration);
        logger.info("cors filter 配置构建完成");
        return new CorsFilter(source);
    }
}
