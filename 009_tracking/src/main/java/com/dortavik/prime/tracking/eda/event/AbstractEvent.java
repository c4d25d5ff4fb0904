package com.dortavik.prime.tracking.eda.event;

import com.dortavik.prime.tracking.eda.framework.Event;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Base of the events: the scheduling fields; subclasses give the key. Valid unless a subclass
 * says otherwise.
 */
@Getter
@Setter
public abstract class AbstractEvent implements Event {

  private static final long serialVersionUID = 1L;

  private DateTime scheduledTimestamp;

  private DateTime executionTimestamp;

  private Integer retryCount;

  @Override
  public boolean isValid() {
    return true;
  }
}
