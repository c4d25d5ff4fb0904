/*
 * Builds WhatsApp text for pilots from fixed English templates and posts it to the notification
 * service. Both public methods fill their template with String.format and hand the result to the
 * private send. send skips a null contact number. Otherwise it posts a map with two keys,
 * contactNumber and message, to notificationConfig.rootUrl joined with whatsappApi. Any exception
 * from the post is logged and swallowed, so callers never see a failure from the HTTP call itself.
 */
package com.dortavik.prime.tracking.pilot.common.service.whatsapp.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.config.NotificationConfig;
import com.dortavik.prime.tracking.pilot.common.dto.TripConfirmationDto;
import com.dortavik.prime.tracking.pilot.common.service.whatsapp.WhatsappNotificationService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Sends WhatsApp messages to pilots through the notification service (root url plus
 * notification.whatsapp.api), the same host that places IVR calls and SMS. A failed send is only
 * logged: the WhatsApp message is an extra channel next to the app push.
 */
@Slf4j
@Service
public class WhatsappNotificationServiceImpl implements WhatsappNotificationService {

  /**
   * Placeholders in order are vehicle number, loading city, unloading city, report time, expiry
   * minutes and next available time. Expiry minutes uses %d, so it must be an integer type; a null
   * value prints as the text "null".
   */
  private static final String TRIP_ACTION_MESSAGE =
      "New trip for vehicle %s from %s to %s, reporting at %s. Accept or reject it in the pilot app"
          + " within %d minutes. If you reject it you will next be available at %s.";
  private static final String RELAY_PILOT_MESSAGE =
      "%s (%s) is your relay pilot from %s to %s.";

  @Autowired
  private NotificationConfig notificationConfig;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  private RestTemplate restTemplate;

  @Value("${notification.whatsapp.api}")
  private String whatsappApi;

  @Override
  public void generateWhatsappNotificationForPilotTripAction(TripConfirmationDto tripConfirmationDto,
      User user, Integer expiryTime, String nextAvailableTime) {
    // A null placement timestamp gives a null report time, which String.format prints as "null"
    // instead of failing.
    String reportTime = null == tripConfirmationDto.getPlacementTimestamp() ? null
        : TimeUtilsPrime.getDateTimeFormat(tripConfirmationDto.getPlacementTimestamp());
    String message = String.format(TRIP_ACTION_MESSAGE, tripConfirmationDto.getVehicleNumber(),
        tripConfirmationDto.getLoadingCity(), tripConfirmationDto.getUnloadingCity(), reportTime,
        expiryTime, nextAvailableTime);
    send(user.getContactNo(), message);
  }

  @Override
  public void generateWhatsappNotificationForRelayPilotActivity(String contactNumber,
      User relayPilot, String sourceCode, String destinationCode) {
    // The name is the first name alone when the last name is null. Otherwise it is the first name,
    // a space, then the last name.
    String name = relayPilot.getLastName() == null ? relayPilot.getFirstName()
        : relayPilot.getFirstName() + " " + relayPilot.getLastName();
    send(contactNumber, String.format(RELAY_PILOT_MESSAGE, name, relayPilot.getContactNo(),
        sourceCode, destinationCode));
  }

  private void send(String contactNumber, String message) {
    // Only null is filtered here: the message is logged and dropped. An empty string passes this
    // check and is still posted.
    if (null == contactNumber) {
      log.info("No contact number, whatsapp message not sent: {}", message);
      return;
    }
    Map<String, String> request = new HashMap<>();
    request.put("contactNumber", contactNumber);
    request.put("message", message);
    try {
      // whatsappApi is appended to the root url as is, so any separating slash has to come from
      // one of the two values. The response is read as Object and not used.
      restTemplate.postForEntity(notificationConfig.rootUrl + whatsappApi, request, Object.class);
    } catch (Exception e) {
      // Catching Exception keeps a failed or timed-out post from reaching callers of the public
      // methods.
      log.error("Whatsapp message to {} failed", contactNumber, e);
    }
  }
}
