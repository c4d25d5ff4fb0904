/*
 * Supplies the executor that runs @Async methods. It also scans the converter, cache and aspect
 * packages, the whole common package and two external client packages.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync
@Configuration
@ComponentScan({"com.dortavik.prime.tracking.pilot.common.converter", "com.dortavik.prime.tracking.pilot.common.cache",
    "com.dortavik.prime.tracking.pilot.common.aspect", "com.vyom.docs.client.service.interfaces",
    "com.dortavik.oauth2.resource.service", "com.dortavik.prime.tracking.pilot.common"})
public class ServiceConfig extends AsyncConfigurerSupport {
  @Override
  public Executor getAsyncExecutor() {
    // Tasks first take the 8 core threads. Once those are busy, up to 3200 tasks wait in the
    // queue, and only a full queue makes the pool add threads, up to 32. Beyond that, submissions
    // are rejected by the default abort policy. Threads above 8 end after 15 * 60 = 900 s idle,
    // and thread names run PE-Async-1, PE-Async-2 and so on.
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(8);
    executor.setMaxPoolSize(32);
    executor.setQueueCapacity(3200);
    executor.setKeepAliveSeconds(15 * 60);
    executor.setThreadNamePrefix("PE-Async-");
    executor.initialize();
    return executor;
  }
}
