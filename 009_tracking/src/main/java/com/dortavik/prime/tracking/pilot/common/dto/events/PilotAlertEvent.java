/*
 * Records a pilot being allocated to or unallocated from a vntId at a given time. Unlike the
 * vehicle events, it extends no base event, and its getters are written by hand beside Lombok's
 * setters, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Setter
@ToString
public class PilotAlertEvent {

  private Long pilotId;
  private Long vntId;
  private EventType eventType;
  private DateTime eventTimestamp;

  public Long getPilotId() {
    return pilotId;
  }

  public Long getVntId() {
    return vntId;
  }

  public EventType getEventType() {
    return eventType;
  }

  public DateTime getEventTimestamp() {
    return eventTimestamp;
  }

  /**
   * The two kinds of change this event can report.
   */
  public enum EventType {
    ALLOCATED,
    UNALLOCATED
  }
}
