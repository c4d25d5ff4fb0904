package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTicketUpdateDto;

/**
 * Two overloads. One takes the update DTO; the other takes the pilot id and the payload already as
 * strings.
 */
public interface PilotAppTicketingService {

  /**
   * Trigger notification to pilot app for ticket updates
   *
   * @param pilotAppTicketUpdateDto
   */
  void triggerNotificationToPilotApp(PilotAppTicketUpdateDto pilotAppTicketUpdateDto);

  /**
   * Direct call to notification api
   *
   * @param pilotId
   * @param pilotAppTicketUpdateDto
   */
  void triggerNotificationToPilotApp(String pilotId, String pilotAppTicketUpdateDto);
}
