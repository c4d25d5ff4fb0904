/*
 * Adds a leave status to the leave fields; these are the items held in PilotAppLeaveWrapperDTO's
 * list.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class PilotAppLeaveResponseDTO extends PilotAppLeaveDTO {
  private LeaveStatus leaveStatus;
}
