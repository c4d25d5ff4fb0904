package com.dortavik.prime.tracking.eda.service;

import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.framework.EventDispatcher;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;

/**
 * Schedules events as jobs and gives the dispatcher that runs them when they come due.
 */
public interface CommandExecutor {

  EventDispatcher getEventDispatcher();

  /**
   * Schedules the event at its scheduled timestamp (now when unset). The job and its trigger are
   * named by the event key in the group of the event class; with replaceExisting a pending job of
   * the same name is replaced, without it that job makes the call fail.
   */
  JobDetail command(Event event, boolean replaceExisting) throws SchedulerException;

  /**
   * Removes the pending job of the event, if any.
   */
  void delete(Event event) throws SchedulerException;

  /**
   * Removes the pending trigger of that name and group, if any.
   */
  void delete(String triggerName, String triggerGroup) throws SchedulerException;
}
