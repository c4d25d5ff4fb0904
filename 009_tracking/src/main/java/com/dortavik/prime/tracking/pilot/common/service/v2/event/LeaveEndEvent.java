/*
 * Event marking the end of a leave. It carries the leave id and the pilot id, is keyed by the
 * leave id alone, and is gated by the LEAVE_END_EVENT control flag.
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
public class LeaveEndEvent extends AbstractEvent {

  private static final long serialVersionUID = -7039825597845445788L;

  private Long leaveId;

  private Long pilotId;

  @Override
  public String getKey() {
    // The key ignores pilotId, so every event for one leave shares a key. A null leaveId throws
    // NullPointerException.
    return leaveId.toString();
  }

  public boolean isValid() {
    return EventControlEnums.LEAVE_END_EVENT.booleanValue();
  }
}
