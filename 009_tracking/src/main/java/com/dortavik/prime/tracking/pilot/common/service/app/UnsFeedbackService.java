/*
 * Declares a pending-alert read and a feedback submission, each for a pilot id. The submission
 * returns nothing.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackPilotPendingAlert;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackResponseDto;

public interface UnsFeedbackService {

  UnsFeedbackPilotPendingAlert getPendingAlertForPilot(Long pilotId);

  void submitUnsFeedback(UnsFeedbackResponseDto feedbackResponseDto, Long pilotId);


}
