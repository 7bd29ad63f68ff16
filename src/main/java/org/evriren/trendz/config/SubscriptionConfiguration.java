/*
 * Registers the subscription service as a Spring bean. It is built from two license properties
 * together with the application context and the asset and device services.
 */
package org.evriren.trendz.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.evriren.trendz.service.provider.TbAssetService;
import org.evriren.trendz.service.provider.TbDeviceService;
import org.evriren.trendz.subscription.BaseSubscriptionService;
import org.evriren.trendz.subscription.SubscriptionService;

@Configuration
public class SubscriptionConfiguration {

    /**
     * Spring calls stop on the service when the context closes. Both property placeholders must
     * resolve, or creating this bean fails at startup.
     */
    @Bean(destroyMethod = "stop")
    public SubscriptionService subscriptionService(@Value("${license.secret}") String licenseSecret,
                                                   @Value("${license.instance_data_file}") String instanceDataFilePath,
                                                   ConfigurableApplicationContext context,
                                                   TbAssetService assetService,
                                                   TbDeviceService deviceService) {
        return new BaseSubscriptionService(licenseSecret, instanceDataFilePath, context, assetService, deviceService);
    }
}
