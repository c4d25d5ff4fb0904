package com.dortavik.prime.tracking.eda;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * The Quartz scheduler the events run on (in-memory job store). Jobs find the application
 * context in the scheduler context under "appCtx".
 */
@Configuration
public class DefaultEdaConfig {

  public static final String APPLICATION_CONTEXT_KEY = "appCtx";

  @Bean
  public SchedulerFactoryBean schedulerFactoryBean() {
    SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
    schedulerFactoryBean.setApplicationContextSchedulerContextKey(APPLICATION_CONTEXT_KEY);
    schedulerFactoryBean.setWaitForJobsToCompleteOnShutdown(true);
    return schedulerFactoryBean;
  }
}
