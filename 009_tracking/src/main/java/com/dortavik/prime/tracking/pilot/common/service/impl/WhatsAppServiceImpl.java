/*
 * Builds the WhatsApp trip-tracking view for a pilot identified by user id or phone number. A
 * phone number is normalised and resolved to a user first. The pilot's vehicle mapping is then
 * taken at the current time. Tracking details come from the vehicle service, keyed by the next
 * trip id from the latest accept/reject metadata. When both the metadata and a next-trip detail
 * exist, action details such as reason, expiry and next available time are filled in.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.ReasonDto;
import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.ActionDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.NextTripTrackingDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.WhatsAppTripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.ReasonService;
import com.dortavik.prime.tracking.pilot.common.service.TripAcceptRejectMetadataService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.WhatsAppService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotTripActionService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Lombok generates one constructor over all final fields, and the ConstructorProperties names must
 * stay in the same order as the field declarations.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"userService",
    "pilotVehicleMappingService", "vehicleInternalService", "tripAcceptRejectMetadataService",
    "reasonService", "primePropertyService", "pilotTripActionService",
    "pilotVehicleUnavailabilityService"})))
public class WhatsAppServiceImpl implements WhatsAppService {

  private static final Logger log = LoggerFactory.getLogger(WhatsAppServiceImpl.class);
  private final UserService userService;
  private final PilotVehicleMappingService pilotVehicleMappingService;
  private final VehicleInternalService vehicleInternalService;
  private final TripAcceptRejectMetadataService tripAcceptRejectMetadataService;
  private final ReasonService reasonService;
  private final PrimePropertyService primePropertyService;
  private final PilotTripActionService pilotTripActionService;
  private final PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;


  @Override
  public WhatsAppTripTrackingDto getPilotStatus(String contactNumber, Long userId) {
    // At least one identifier is required; when both are given, userId wins and the phone number
    // is ignored.
    if (null == userId && contactNumber == null) {
      throw new PrimeException("Invalid input");
    }
    if (null == userId) {
      // Only reached with a non-null contact number, guaranteed by the check above.
      contactNumber = validatePhoneNumber(contactNumber);
      User user = userService.findUserInfoByPhoneNumber(contactNumber);
      if (user == null) {
        throw new PrimeException("No user exist with this contact number");
      }
      userId = user.getId();
    }

    // The mapping is looked up at the current instant, with no vehicle filter.
    PilotVehicleDTO pilotVehicleDto = pilotVehicleMappingService
        .getPilotVehicleMappingDetails(null, userId, DateTime.now().getMillis());
    if (pilotVehicleDto == null) {
      throw new PrimeException("No mapping found for this pilotId " + userId);
    }

    WhatsAppTripTrackingDto whatsAppTripTrackingDto = new WhatsAppTripTrackingDto();
    String vehicleNumber = pilotVehicleDto.getVehicleNumber();
    // A mapping with no vehicle returns an empty DTO, with the next-trip flag left unset.
    if (vehicleNumber != null) {
      TripAcceptRejectMetadata tripAcceptRejectMetadata = tripAcceptRejectMetadataService
          .getLatestByVehicleNumber(vehicleNumber);
      Long nextTripId = null;
      if (tripAcceptRejectMetadata != null) {
        nextTripId = tripAcceptRejectMetadata.getLineHaulTripId();
      }
      // The DTO is replaced by the service result, which must be non-null because it is used
      // immediately. nextTripId is null when no metadata exists.
      whatsAppTripTrackingDto = vehicleInternalService
          .getVehicleTrackingDetailsForWhatsApp(vehicleNumber, nextTripId);
      whatsAppTripTrackingDto.setVehicleNumber(vehicleNumber);

      // Action details are filled only when both the metadata and a next-trip detail are present.
      if (tripAcceptRejectMetadata != null
          && whatsAppTripTrackingDto.getNextTripTrackingDetailDto() != null) {
        populateTripActionDetails(whatsAppTripTrackingDto.getNextTripTrackingDetailDto(),
            tripAcceptRejectMetadata, vehicleNumber);
        whatsAppTripTrackingDto.setNextTripTrackingDetailFound(true);
      }
    }
    return whatsAppTripTrackingDto;
  }

  private void populateTripActionDetails(NextTripTrackingDetailDto nextTripTrackingDetailDto,
      TripAcceptRejectMetadata tripAcceptRejectMetadata, String vehicleNumber) {

    PilotTripAction action = tripAcceptRejectMetadata.getPilotTripAction();
    String reason = "";
    String nextAvailableTime = "";
    long expiry = 0;
    // The configured expiry in minutes is read once per call and is reported as the static expiry
    // for every action, not only pending ones.
    Integer expiryTime = primePropertyService
        .getValueOrDefault(PrimePropertyName.PENDING_FOR_CONFIRMATION_LINE_HAUL_EXPIRED_MINUTES,
            Constants.DEFAULT_PENDING_FOR_CONFIRMATION_LINE_HAUL_EXPIRY_MINUTES, Integer.class);
    // Switching on an enum requires a non-null action; actions other than the two cases keep an
    // empty reason, an empty next available time and an expiry of 0.
    switch (action) {
      case REJECT:
        Long reasonId = tripAcceptRejectMetadata.getRejectionReasonId();
        ReasonDto reasonDto = reasonService.findById(reasonId);
        // Requires a non-null reason and unavailability record for the rejected vehicle; the next
        // available time is the end of that unavailability window.
        reason = reasonDto.getReason();
        Unavailability unavailability = pilotVehicleUnavailabilityService
            .getVehicleUnavailabilityOnTripReject(vehicleNumber);
        nextAvailableTime = TimeUtilsPrime.getDateTimeFormat(unavailability.getEndTimestamp());
        break;

      case PENDING_FOR_CONFIRMATION:

        Integer penaltyHours = pilotTripActionService.getPenaltyHours();
        DateTime eventTime = tripAcceptRejectMetadata.getEventFiredTimeStamp();
        // For example, an event at 10:00 with 2 penalty hours and a 30-minute expiry gives a next
        // available time of 12:30.
        DateTime nextAvailableTimeStamp = eventTime.plusHours(penaltyHours)
            .plusMinutes(expiryTime);
        nextAvailableTime = TimeUtilsPrime.getDateTimeFormat(nextAvailableTimeStamp);
        // Long division truncates toward zero, so 10.5 minutes left reports 10, and a request
        // already past expiry gives a negative value.
        DateTime expectedExpiry = tripAcceptRejectMetadata.getEventExpiredTimeStamp();
        // remaining minutes until the confirmation request expires
        expiry = (expectedExpiry.getMillis() - DateTime.now().getMillis()) / Constants.MILLIS_IN_MINUTE;
        break;

      default:
        break;
    }

    nextTripTrackingDetailDto.setActionDetails(ActionDetailsDto.builder().action(action)
        .reason(reason)
        .actionRequestExpiry(expiry)
        .staticActionRequestExpiry(expiryTime)
        .nextAvailableTime(nextAvailableTime)
        .build());
  }



  // For example, "+91 98765 43210" becomes "919876543210" and then "9876543210". Any result longer
  // than ten characters loses exactly its first two characters, whatever its length.
  public String validatePhoneNumber(String phoneNumber) {
    phoneNumber = phoneNumber.replace(" ", "");
    phoneNumber = phoneNumber.replace("+", "");
    // strip a two-digit country code
    if (phoneNumber.length() > 10) {
      phoneNumber = phoneNumber.substring(2);
    }
    return phoneNumber;
  }
}
