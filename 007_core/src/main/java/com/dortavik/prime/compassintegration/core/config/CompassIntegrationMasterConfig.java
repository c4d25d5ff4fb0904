/*
 * A single configuration to import: it pulls in the factory, object mapper, REST template,
 * property and web-service configurations, and scans the whole core package for components.
 */
package com.dortavik.prime.compassintegration.core.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({CompassIntegrationFactoryConfig.class, ObjectMapperConfig.class, RestTemplateConfig.class, PropertySourceConfig.class,
        WebServiceConfig.class})
@ComponentScan("com.dortavik.prime.compassintegration.core")
public class CompassIntegrationMasterConfig {

}
