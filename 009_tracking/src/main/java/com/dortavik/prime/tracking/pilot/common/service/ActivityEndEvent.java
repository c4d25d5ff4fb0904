/*
 * Event carrying the id of an activity and an optional vehicle-in timestamp; its key is the
 * activity id as text.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
public class ActivityEndEvent extends AbstractEvent {

  private static final long serialVersionUID = 911671700480678742L;

  private Long activityId;

  private DateTime vehicleInTimestamp;

  public ActivityEndEvent(final Long activityId) {
    this.activityId = activityId;
  }

  @Override
  public String getKey() {
    // Throws NullPointerException when activityId is null, which is its state after the no-args
    // constructor until a setter runs.
    return this.activityId.toString();
  }

}
