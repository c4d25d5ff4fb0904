package com.dortavik.prime.tracking.pilot.common.service.whatsapp;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.TripConfirmationDto;

/**
 * Contract for WhatsApp messages to pilots. One message concerns a trip the pilot must accept or
 * reject. The other names a relay pilot and the route codes.
 */
public interface WhatsappNotificationService {

  void generateWhatsappNotificationForPilotTripAction(TripConfirmationDto tripConfirmationDto,
      User user, Integer expiryTime, String nextAvailableTime);

  void generateWhatsappNotificationForRelayPilotActivity(String contactNumber, User relayPilot,
      String sourceCode, String destinationCode);
}
