package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;

/** A task run by the scheduler under its SchedulerType. */
public interface IPrimeTask {

  SchedulerType getScheduleName();

  /** Runs the task once; the result is for logging. */
  Object execute();
}
