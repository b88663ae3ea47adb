/*
 * Wires the response package: it binds ApiProperties and creates the LoggingFilter and a
 * ResponseHandler, both using the context's ObjectMapper. The handler is created only if the
 * application defines no ResponseHandler of its own. The filter is then registered for every URL.
 */
package tech.solrovik.foundation.nbms.web.response;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ApiProperties.class)
public class ResponseAutoConfiguration
{
    private Logger logger= LoggerFactory.getLogger(getClass());

    @Autowired
    ObjectMapper om;

    @Bean
    public LoggingFilter loggingFilter(ApiProperties apiProperties){
        return new LoggingFilter(apiProperties, om);
    }

    @Bean
    @ConditionalOnMissingBean(ResponseHandler.class)
    ResponseHandler responseHandler(ApiProperties apiProperties){
        return new ResponseHandler(apiProperties, om);
    }

    @Bean
    public FilterRegistrationBean registerLoggingFilter(ApiProperties apiProperties){
        FilterRegistrationBean bean = new FilterRegistrationBean();
        // Inside a @Configuration class this call goes through Spring's proxy and returns the
        // existing filter bean rather than a second instance.
        bean.setFilter(loggingFilter(apiProperties));
        bean.addUrlPatterns("/*");
        // Integer.MIN_VALUE places this filter ahead of other ordered filters, so its logging and
        // its ApiException handling wrap all of them.
        bean.setOrder(Integer.MIN_VALUE);
        return bean;
    }
}
