package com.dortavik.prime.tracking.eda.framework;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A unit of work run later through the scheduler. The event class and its key name the scheduled
 * job, so commanding an event with the same class and key again replaces the pending one.
 */
public interface Event extends Serializable {

  String getKey();

  /**
   * An invalid event is not handed to its handler when it comes due.
   */
  boolean isValid();

  /**
   * When the event is due; an event without one runs at once.
   */
  DateTime getScheduledTimestamp();

  void setScheduledTimestamp(DateTime scheduledTimestamp);

  /**
   * When the event was taken up for dispatch.
   */
  DateTime getExecutionTimestamp();

  void setExecutionTimestamp(DateTime executionTimestamp);

  /**
   * How often the handler has been run again after failing.
   */
  Integer getRetryCount();

  void setRetryCount(Integer retryCount);
}
