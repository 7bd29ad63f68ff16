/*
 * Boots the Spring application, with component scanning that leaves out TrendzInstall and
 * InstallHaproxyService so neither becomes a bean here.
 */
package org.evriren.trendz;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

@SpringBootApplication
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {TrendzInstall.class, InstallHaproxyService.class}))
public class TrendzApplication {

    public static void main(String[] args) {
        // The appended argument makes Spring Boot look for trendz.properties or trendz.yml instead
        // of the default application config files.
        SpringApplication.run(TrendzApplication.class, ArrayUtils.add(args, "--spring.config.name=trendz"));
    }
}
