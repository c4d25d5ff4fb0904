/*
 * Sets up scheduling. @Scheduled tasks from the scheduler package run on a ten-thread scheduled
 * pool. ShedLock uses a MySQL table so that a locked task runs on one instance at a time. Two more
 * pools are exposed for other beans: a qualified task scheduler and a 50-thread executor. Each
 * pool is shut down with the context.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@ComponentScan("com.dortavik.prime.tracking.pilot.common.scheduler")
@EnableScheduling
@EnableSchedulerLock(defaultLockAtMostFor = "PT30S")
public class ScheduleConfig implements SchedulingConfigurer {

  private static final Logger log = LoggerFactory.getLogger(ScheduleConfig.class);

  /**
   * The ShedLock locks live in the MySQL table shedlock (one row per lock name), so every instance
   * of the service sees the same lock; the table is created here when missing.
   */
  @Bean
  public LockProvider lockProvider(JdbcTemplate jdbcTemplate) {
    jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS shedlock (name VARCHAR(64) NOT NULL, "
        + "lock_until TIMESTAMP(3) NOT NULL, locked_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3), "
        + "locked_by VARCHAR(255) NOT NULL, PRIMARY KEY (name))");
    return new JdbcTemplateLockProvider(jdbcTemplate);
  }

  @Bean(destroyMethod = "shutdown")
  ExecutorService taskScheduler() {
    // The object returned is a ScheduledExecutorService, which the task registrar requires for its
    // scheduler.
    return Executors.newScheduledThreadPool(10);
  }

  @Override
  public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
    // Inside this @Configuration class the call returns the singleton bean, so @Scheduled tasks
    // share these ten threads, which Spring shuts down at close.
    scheduledTaskRegistrar.setScheduler(taskScheduler());
  }

  @Bean(destroyMethod = "shutdown")
  @Qualifier("NotificationDashboardTaskScheduler")
  public TaskScheduler getScheduler() {
    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(10);
    // initialize() creates the underlying pool before the bean is returned, so the scheduler can
    // accept tasks right away.
    scheduler.initialize();
    return scheduler;
  }

  @Bean(destroyMethod = "shutdown")
  @Qualifier("PoolCacheExecutor")
  public ExecutorService executorService() {
    // The queue has no capacity bound, so queuing never fails and the pool stays at its 50 core
    // threads. Tasks beyond those wait in the queue.
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(50, 60,
        0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>());

    // on rejection, block until the task can be queued instead of dropping it
    threadPoolExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
      @Override
      public void
      rejectedExecution(Runnable worker, ThreadPoolExecutor executor) {
        try {
          executor.getQueue().put(worker);
        } catch (Exception e) {
          // put throws InterruptedException if the waiting thread is interrupted. The failure is
          // then logged and the task is not queued.
          log.error("Failure to Re-execute {}", e);
        }
      }
    });

    return threadPoolExecutor;
  }

}
