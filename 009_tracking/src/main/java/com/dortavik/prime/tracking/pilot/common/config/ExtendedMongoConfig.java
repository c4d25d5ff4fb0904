/*
 * Enables Spring Data MongoDB repository scanning limited to the common repository.mongo package.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoRepositories(
    basePackages = {"com.dortavik.prime.tracking.pilot.common.repository.mongo"})
public class ExtendedMongoConfig {
}
