/*
 * Registers two servlet filters over every URL pattern, and only when the prod profile is active,
 * so neither filter exists in any other profile. Each registration bean wraps a filter built by a
 * plain factory method below, and one of them also receives a properties-file path as an init
 * parameter.
 */
package com.mirovio.ctregistration.config;

import com.ericsson.neptune.security.filter.TrustedSSLClientFilter;
import com.ericsson.neptune.security.filter.WebServicesAuthenticationFilter;

import javax.servlet.Filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("prod")
public class WebComponentConfig
{
    @Bean
    public FilterRegistrationBean sslFilterRegister()
    {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(trustedSSLClientFilter());
        registration.addUrlPatterns("/*");
        registration.setName("TrustedSSLClientFilter");
        return registration;
    }
    @Bean
    public FilterRegistrationBean authorizationRegister()
    {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(webServicesAuthenticationFilter());
        registration.addUrlPatterns("/*");
        registration.setName("WebServicesAuthenticationFilter");
        // The key and path are fixed strings handed to the filter through its FilterConfig, not
        // values taken from the Spring environment.
        registration.addInitParameter("neptune_sso_oauth2_provider_urls_properties", "/opt/tandbergtv/cms/conf/neptune/provider_urls.properties");
        return registration;
    }
    public Filter trustedSSLClientFilter()
    {
        return new TrustedSSLClientFilter();
    }
    public Filter webServicesAuthenticationFilter()
    {
        return new WebServicesAuthenticationFilter();
    }
}
