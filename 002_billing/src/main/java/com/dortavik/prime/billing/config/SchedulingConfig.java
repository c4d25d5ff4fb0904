/*
 * Active only under the "schedule" profile: turns on @Scheduled methods and runs them on a pool of
 * ten threads instead of Spring's single-threaded default scheduler.
 */
package com.dortavik.prime.billing.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@Profile("schedule")
public class SchedulingConfig implements SchedulingConfigurer {

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    taskRegistrar.setScheduler(taskScheduler());
  }

  /**
   * shutdown is called when the context closes, so the pool stops taking new tasks and its threads
   * can end.
   */
  @Bean(destroyMethod = "shutdown")
  public ExecutorService taskScheduler() {
    return Executors.newScheduledThreadPool(10);
  }
}
