/*
 * Spring Boot auto-configuration that runs after the upload module's configuration and only when
 * an UploaderManager bean exists. It binds NbmsUploaderOssProperties and, when
 * nbms.uploaders.oss.endpoint is set, builds an OssUploader and registers it with the manager.
 */
package tech.solrovik.foundation.nbms.web.uploaders.oss;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tech.solrovik.foundation.nbms.web.upload.UploaderAutoConfiguration;
import tech.solrovik.foundation.nbms.web.upload.UploaderManager;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;

/**
 * 阿里云存储上传器自动配置
 */
@SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
@Configuration
@AutoConfigureAfter(UploaderAutoConfiguration.class)
@ConditionalOnBean(UploaderManager.class)
@EnableConfigurationProperties(NbmsUploaderOssProperties.class)
public class OssUploaderAutoConfiguration {

    /**
     * The OssUploader constructor calls validate, so a missing bucket throws UploaderIOException
     * and this bean fails to be created. The uploader is registered only after that check
     * succeeds, and without the endpoint property no OSS uploader exists at all.
     */
    @Bean
    @ConditionalOnProperty(prefix = "nbms.uploaders.oss", name = "endpoint")
    OssUploader ossUploader(@Autowired UploaderManager uploaderManager,
                            @Autowired NbmsUploaderOssProperties nbmsUploaderOssProperties) throws UploaderIOException {
        OssUploader ou = new OssUploader(nbmsUploaderOssProperties);
        uploaderManager.register(ou);
        return ou;
    }

}
