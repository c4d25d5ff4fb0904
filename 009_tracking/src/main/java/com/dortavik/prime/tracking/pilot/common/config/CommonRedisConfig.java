/*
 * Registers as beans the components found in the common Redis repository package.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "com.dortavik.prime.tracking.pilot.common.repository.redis")
public class CommonRedisConfig {

}
