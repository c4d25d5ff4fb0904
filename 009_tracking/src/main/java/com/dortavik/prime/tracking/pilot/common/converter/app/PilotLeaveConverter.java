/*
 * Builds the app's leave response from a PilotLeave by copying its fields and computing the number
 * of whole days the leave spans.
 */
package com.dortavik.prime.tracking.pilot.common.converter.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveResponseDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

public final class PilotLeaveConverter {
  public static PilotAppLeaveResponseDTO convertToResponseFrom(PilotLeave pilotLeave) {
    if (null == pilotLeave) {
      return null;
    }

    PilotAppLeaveResponseDTO appLeaveDTO = new PilotAppLeaveResponseDTO();
    appLeaveDTO.setId(pilotLeave.getId());
    appLeaveDTO.setStartTime(pilotLeave.getStartTimestamp());
    appLeaveDTO.setEndTime(pilotLeave.getEndTimestamp());
    appLeaveDTO.setRemarks(pilotLeave.getRemarks());
    appLeaveDTO.setLeaveStatus(pilotLeave.getStatus());
    // Days is the floor of the millisecond difference divided by 86,400,000. For example, a
    // 36-hour leave gives 1.5, which floors to 1. An end 12 hours before the start gives -0.5,
    // which floors to -1. A null timestamp throws NullPointerException.
    appLeaveDTO.setDays((int) Math.floor((pilotLeave.getEndTimestamp().getMillis() - pilotLeave.getStartTimestamp().getMillis()) / (24 * 60 * 60 * 1000.0)));
    appLeaveDTO.setLeaveType(pilotLeave.getLeaveType());

    return appLeaveDTO;
  }
}
