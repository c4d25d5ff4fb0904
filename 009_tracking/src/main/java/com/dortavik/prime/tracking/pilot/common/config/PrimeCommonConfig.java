/*
 * Groups the common infrastructure configurations (MySQL, application beans, ElasticSearch, Redis,
 * SNS publisher, context access) and scans the service and REST client packages. Proxies are built
 * as subclasses, so advised beans can still be injected by their concrete class.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

@Configuration
// Class proxies: the event dispatcher is wired with the handlers' own classes (EventDispatcherConfig).
@EnableAspectJAutoProxy(proxyTargetClass = true)
@ComponentScan({"com.dortavik.prime.tracking.pilot.common.service",
    "com.dortavik.prime.tracking.pilot.common.restclient"})
@Import({CommonMySQLConfig.class, PrimeAppConfig.class, ElasticSearchConfig.class,
    ApplicationContextAwareConfig.class, RedisConfig.class, CommonRedisConfig.class,
    SNSPublisherConfig.class })
public class PrimeCommonConfig {

}
