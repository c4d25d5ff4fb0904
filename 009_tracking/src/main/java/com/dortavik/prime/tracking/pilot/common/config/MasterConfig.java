/*
 * Imports the MongoDB, MySQL, notification and Redis configuration classes, so loading this class
 * registers all four.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    MongoConfig.class,
    MySQLConfig.class,
    NotificationConfig.class,
    RedisConfig.class})
public class MasterConfig {

}
