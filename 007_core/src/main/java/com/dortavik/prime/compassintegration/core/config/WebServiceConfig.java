/*
 * Adds components from the com.dortavik.oauth2.resource.service package, which lies outside this
 * module's scanned package.
 */
package com.dortavik.prime.compassintegration.core.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(value = "com.dortavik.oauth2.resource.service")
public class WebServiceConfig {
}
