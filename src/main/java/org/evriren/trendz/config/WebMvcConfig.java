/*
 * Registers the two request interceptors with Spring MVC and sets which URL paths each one sees.
 */
package org.evriren.trendz.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.evriren.trendz.interceptor.CommonInterceptor;
import org.evriren.trendz.interceptor.LicenseCheckInterceptor;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {


    @Autowired
    private CommonInterceptor commonInterceptor;
    @Autowired
    private LicenseCheckInterceptor licenseCheckInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registered first, so its preHandle runs before the license check on every request under
        // /apiTrendz.
        registry.addInterceptor(commonInterceptor)
                .addPathPatterns("/**");
        // Applies only under /apiTrendz, minus the excluded patterns. For example,
        // /apiTrendz/businessEntity/all and /apiTrendz/init/status skip the license check, while
        // /apiTrendz/alarm/request goes through it; only /model/getAll is excluded among /model
        // paths.
        registry.addInterceptor(licenseCheckInterceptor)
                .addPathPatterns("/apiTrendz/**")
                .excludePathPatterns("/apiTrendz/publicApi/**")
                .excludePathPatterns("/apiTrendz/system/**")
                .excludePathPatterns("/apiTrendz/init/**")
                .excludePathPatterns("/apiTrendz/businessEntity/**")
                .excludePathPatterns("/apiTrendz/model/getAll")
                .excludePathPatterns("/apiTrendz/view/config/all");
    }
}
