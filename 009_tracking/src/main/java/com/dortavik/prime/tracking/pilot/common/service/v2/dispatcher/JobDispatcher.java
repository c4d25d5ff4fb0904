/*
 * Quartz job that takes an Event from the job's merged data map, stamps it with the current time,
 * sets a missing retry count to zero and passes it to the CommandExecutor's event dispatcher.
 * Spring beans are fetched from the ApplicationContext stored under "appCtx" in the scheduler
 * context, so that entry must be there before any trigger fires. Before dispatching, the job
 * removes its own job key from the scheduler. Any exception from the bean lookup or from dispatch
 * is logged, mailed when possible, and not rethrown to Quartz.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.dispatcher;

import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.service.v2.EmailHelperService;

import org.joda.time.DateTime;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.util.StopWatch;

public class JobDispatcher implements Job {

  private static final Logger log = LoggerFactory.getLogger(JobDispatcher.class);

  private Event event;
  private CommandExecutor commandExecutor;
  private EmailHelperService emailHelperService;

  @Override
  public void execute(JobExecutionContext jobContext) throws JobExecutionException {

    log.info("jobContext {}", jobContext);
    JobDataMap jobDataMap = jobContext.getMergedJobDataMap();
    // The merged map combines JobDetail and trigger data, so "event" may come from either; with no
    // entry the method does nothing.
    event = (Event) jobDataMap.get("event");

    if (null != event) {
      event.setExecutionTimestamp(DateTime.now());
      // Only a null count is set to zero; an existing value is left as it is.
      if (null == event.getRetryCount()) {
        event.setRetryCount(0);
      }

      try {
        ApplicationContext context = (ApplicationContext) jobContext.getScheduler().getContext()
            .get("appCtx");
        emailHelperService = context.getBean(EmailHelperService.class);
        SchedulerFactoryBean schedulerFactoryBean = context.getBean(SchedulerFactoryBean.class);
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        // If deletion fails it is only logged, so the event is still dispatched.
        try {
          log.info("deleting quartz job for : {}", jobContext.getJobDetail().getKey());
          scheduler.deleteJob(jobContext.getJobDetail().getKey());
        } catch (SchedulerException e) {
          log.warn("failed to delete quartz job", e);
        }

        commandExecutor = context.getBean(CommandExecutor.class);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The StopWatch measures only the dispatch call, not the bean lookups or the job deletion.
        commandExecutor.getEventDispatcher().dispatch(event);
        stopWatch.stop();
        log.info("Took {} millis to execute event {} key {}", stopWatch.getTotalTimeMillis(),
            event.getClass(), event.getKey());
      } catch (Exception ex) {
        log.error("Failed to dispatch and execute object!", ex);
        // This field is null if the failure came before the email bean was resolved; the error is
        // then only logged.
        if (null != emailHelperService) {
          emailHelperService.sendJobFailureMail(ex, event);
        }
      }
    }
  }
}
