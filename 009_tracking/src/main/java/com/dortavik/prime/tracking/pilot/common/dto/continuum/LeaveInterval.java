/*
 * Holds a LEAVE interval with its leave type and reason. Neither field is part of the uid, so
 * leaves of different types that share the same common fields get the same uid string.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class LeaveInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;
  private LeaveType leaveType;
  private PilotLeaveReason leaveReason;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.LEAVE;
  }

  public LeaveType getLeaveType() {
    return leaveType;
  }

  public PilotLeaveReason getLeaveReason() {
    return leaveReason;
  }

  public void setLeaveType(LeaveType leaveType) {
    this.leaveType = leaveType;
  }

  public void setLeaveReason(PilotLeaveReason leaveReason) {
    this.leaveReason = leaveReason;
  }
}
