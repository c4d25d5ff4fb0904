/*
 * Provides a default RestTemplate bean, named compassIntegrationRestTemplate after its method,
 * with no timeouts, interceptors or converters customised.
 */
package com.dortavik.prime.compassintegration.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {
    @Bean
    public RestTemplate compassIntegrationRestTemplate() {
        return new RestTemplate();
    }
}
