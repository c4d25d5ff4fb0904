/*
 * Top-level configuration for the shared tracking module. Importing it pulls in the listed
 * configurations (caching, Hazelcast, event dispatch, S3, AWS, SQS, scheduling, Mongo and others)
 * and scans the repository, service and enum packages. @EnableTransactionManagement makes
 * @Transactional methods on the scanned beans run inside transactions.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.dortavik.aws.commons.config.AWSConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@Import({MasterConfig.class, PrimeCommonConfig.class, CacheInitializer.class, HazelcastConfig.class,
    EventDispatcherConfig.class, S3CommonConfig.class, ServiceConfig.class, AWSConfig.class,
    SQSPublisherConfig.class, ScheduleConfig.class, ExtendedMongoConfig.class, CompassIntegrationConfig.class})
@EnableTransactionManagement
@ComponentScan(basePackages = {"com.dortavik.prime.tracking.pilot.common.repository.redis",
    "com.dortavik.prime.tracking.pilot.common.service",
    "com.dortavik.prime.tracking.pilot.common.repository.mysql.custom",
    "com.dortavik.prime.tracking.pilot.common.enums",
    "com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.custom"})
public class PilotTrackingCommonConfig {
}
