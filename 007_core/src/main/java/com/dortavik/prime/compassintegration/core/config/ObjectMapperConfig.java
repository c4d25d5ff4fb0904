/*
 * Exposes a default Jackson ObjectMapper under the bean name compassIntegrationObjectMapper, so
 * injection points can select it by that qualifier.
 */
package com.dortavik.prime.compassintegration.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectMapperConfig {
    @Bean(value = "compassIntegrationObjectMapper")
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

}
