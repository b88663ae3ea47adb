/*
 * Registers an IdmanProperties bean and an Idman built from it, so the generator's widths, ids and
 * epoch come from that one object. Idman's constructor throws on out-of-range values, and that
 * stops the bean from being created.
 */
package tech.solrovik.foundation.nbms.web.idman;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class IdmanAutoConfiguration
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public IdmanProperties idmanProperties(){return new IdmanProperties();}

    @Bean
    public Idman idman(IdmanProperties idmanProperties){return new Idman(idmanProperties);}
}
