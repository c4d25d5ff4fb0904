/*
 * Event marking the start of a leave. It carries the leave id and the pilot id, is keyed by the
 * leave id only, and is gated by the LEAVE_START_EVENT control flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.EventControlEnums;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LeaveStartEvent extends AbstractEvent {

  private static final long serialVersionUID = -4458583293296392797L;

  private Long leaveId;

  private Long pilotId;

  @Override
  public String getKey() {
    // Two events for the same leave but different pilots get the same key. leaveId must be
    // non-null or this throws NullPointerException.
    return leaveId.toString();
  }

  public boolean isValid() {
    return EventControlEnums.LEAVE_START_EVENT.booleanValue();
  }
}
