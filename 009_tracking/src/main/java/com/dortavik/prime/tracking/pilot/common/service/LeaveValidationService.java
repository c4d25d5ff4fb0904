/*
 * Declares validation for pilot-app leave creation, update and deletion, for absence records,
 * leave and approval-window times and the approval outcome object, plus a lookup of the next slot
 * start timestamp.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.pojo.Unavailability.UnavailabilityApprovalEngineObject;

import org.joda.time.DateTime;

public interface LeaveValidationService {
  void validateLeaveCreationFromPilotApp(User pilot, PilotAppLeaveDTO pilotLeaveDTO);

  void validateLeaveDeletionFromPilotApp(Long pilotId, Long leaveId);

  void validateLeaveUpdateFromPilotApp(User pilot, PilotLeave oldLeave, PilotAppLeaveDTO leaveDTO);

  /**
   * This is the only check here that returns its outcome as a boolean, and the current UTC time is
   * supplied by the caller.
   */
  boolean validateSystemLeaveTimes(DateTime currentUTCTime, DateTime leaveTime);

  void validateLeaveTimes(NodeDto nodeDto, DateTime startTimestamp, DateTime endTimestamp);

  DateTime getNextSlotStartTimestamp(int slot);

  void validateAbsentFromPilotApp(Long pilotId, Long absentId);

  void isApprovalWindowValid(DateTime approvalWindowStart, DateTime approvalWindowEnd);

  void isApprovalOutcomeObjectInitialised(UnavailabilityApprovalEngineObject apprOutcomeObject);
}
