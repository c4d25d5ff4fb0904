/*
 * Builds a Quartz-backed executor that turns events into one-shot jobs; init gathers the handler,
 * retry and fallback maps into one EventDispatcher that the executor only holds and hands out.
 * Scheduling and deletion name each job and trigger by the event key within a group equal to the
 * event's class name. So delete(Event) finds what command scheduled only when given an event of
 * the same runtime class and key.
 */
package com.dortavik.prime.tracking.eda.service;

import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.framework.EventDispatcher;
import com.dortavik.prime.tracking.eda.framework.FallbackHandler;
import com.dortavik.prime.tracking.eda.framework.Handler;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Job;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Builds the CommandExecutor: events are scheduled on the Quartz scheduler as jobs of jobClass,
 * which carry the event under the job data key "event" and hand it to the dispatcher.
 */
public final class CommandAgent {

  /**
   * command stores the event in the job data under this key, so the job class must read it back
   * with the same key.
   */
  public static final String EVENT_KEY = "event";

  private CommandAgent() {
  }

  /**
   * @param retryLimits how often a failing handler is run again, per event class (none when absent)
   */
  public static CommandExecutor init(SchedulerFactoryBean schedulerFactoryBean,
      Map<Class<? extends Event>, Handler<? extends Event>> handlers,
      Map<Class<? extends Event>, Integer> retryLimits,
      Map<Class<? extends Event>, FallbackHandler<? extends Event>> fallbackHandlers,
      Class<? extends Job> jobClass) {
    // Each init call builds its own dispatcher over the maps passed in.
    return new QuartzCommandExecutor(schedulerFactoryBean,
        new EventDispatcher(handlers, retryLimits, fallbackHandlers), jobClass);
  }

  private static class QuartzCommandExecutor implements CommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(QuartzCommandExecutor.class);

    private final SchedulerFactoryBean schedulerFactoryBean;
    private final EventDispatcher eventDispatcher;
    private final Class<? extends Job> jobClass;

    QuartzCommandExecutor(SchedulerFactoryBean schedulerFactoryBean,
        EventDispatcher eventDispatcher, Class<? extends Job> jobClass) {
      this.schedulerFactoryBean = schedulerFactoryBean;
      this.eventDispatcher = eventDispatcher;
      this.jobClass = jobClass;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
      return eventDispatcher;
    }

    @Override
    public JobDetail command(Event event, boolean replaceExisting) throws SchedulerException {
      // Grouping by the full class name keeps equal keys of different event types apart: key "42"
      // for two event classes gives two separate jobs.
      String group = event.getClass().getName();
      JobDataMap jobDataMap = new JobDataMap();
      jobDataMap.put(EVENT_KEY, event);
      JobDetail jobDetail = JobBuilder.newJob(jobClass)
          .withIdentity(JobKey.jobKey(event.getKey(), group))
          .usingJobData(jobDataMap)
          .build();
      // A past timestamp still schedules; Quartz treats it as a misfire, and the fire-now rule set
      // below runs it as soon as the scheduler notices.
      Date startAt = null == event.getScheduledTimestamp()
          ? new Date() : event.getScheduledTimestamp().toDate();
      // The trigger takes the same name and group as the job, which lets delete(String, String)
      // remove it by event key and class name. A simple schedule without a repeat fires only once.
      Trigger trigger = TriggerBuilder.newTrigger()
          .withIdentity(TriggerKey.triggerKey(event.getKey(), group))
          .forJob(jobDetail)
          .startAt(startAt)
          .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow())
          .build();
      // Job and trigger are stored in one call; replaceExisting also applies to a trigger of the
      // same key.
      schedulerFactoryBean.getScheduler()
          .scheduleJob(jobDetail, Collections.singleton(trigger), replaceExisting);
      log.info("Scheduled {} key {} at {}", event.getClass().getSimpleName(), event.getKey(), startAt);
      return jobDetail;
    }

    @Override
    public void delete(Event event) throws SchedulerException {
      // deleteJob removes the job with every trigger; its boolean result, false when nothing
      // matched, is ignored here.
      schedulerFactoryBean.getScheduler()
          .deleteJob(JobKey.jobKey(event.getKey(), event.getClass().getName()));
    }

    @Override
    public void delete(String triggerName, String triggerGroup) throws SchedulerException {
      // Only the trigger is removed; jobs built here are not durable, so Quartz also drops the job
      // once it has no triggers left.
      schedulerFactoryBean.getScheduler()
          .unscheduleJob(TriggerKey.triggerKey(triggerName, triggerGroup));
    }
  }
}
