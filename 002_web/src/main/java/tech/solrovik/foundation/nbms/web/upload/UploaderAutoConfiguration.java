/*
 * Wires the upload subsystem into Spring by binding the three property classes and creating one
 * UploaderManager. Each storage backend is created as a bean that registers itself with that
 * manager as it is built. The file backend is always created, and the seaweed backend only when
 * nbms.uploaders.seaweed.endpoint is set. With no default-uploader configured, whichever backend
 * bean is created first becomes the default.
 */
package tech.solrovik.foundation.nbms.web.upload;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;
import tech.solrovik.foundation.nbms.web.upload.plugin.file.FileUploader;
import tech.solrovik.foundation.nbms.web.upload.plugin.file.NbmsUploaderFileProperties;
import tech.solrovik.foundation.nbms.web.upload.plugin.seaweed.NbmsUploaderSeaweedProperties;
import tech.solrovik.foundation.nbms.web.upload.plugin.seaweed.SeaweedUploader;

@Configuration
@EnableConfigurationProperties({UploaderProperties.class, NbmsUploaderFileProperties.class, NbmsUploaderSeaweedProperties.class})
public class UploaderAutoConfiguration {
    @Autowired
    UploaderProperties prop;

    @Bean
    public UploaderManager uploaderManager() {
        return new UploaderManager(prop);
    }

    @Bean
    FileUploader fileUploader(@Autowired NbmsUploaderFileProperties nbmsUploaderFileProperties) {
        FileUploader fu =  new FileUploader(nbmsUploaderFileProperties);
        // Inside a @Configuration class this call returns the existing manager bean rather than a
        // new instance, so every backend lands in one registry.
        uploaderManager().register(fu);
        return fu;
    }

    @Bean
    @ConditionalOnProperty(prefix = "nbms.uploaders.seaweed", name = "endpoint")
    SeaweedUploader seaweedUploader(@Autowired NbmsUploaderSeaweedProperties nbmsUploaderSeaweedProperties) throws UploaderIOException {
        SeaweedUploader su =  new SeaweedUploader(nbmsUploaderSeaweedProperties);
        uploaderManager().register(su);
        return su;
    }

}
