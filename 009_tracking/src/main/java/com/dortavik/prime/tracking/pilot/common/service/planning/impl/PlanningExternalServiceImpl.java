/*
 * Serves planning requests using active, in-progress pilot-vehicle mappings. For unavailability,
 * it gathers the mappings for the requested vehicles and fetches pilot and vehicle unavailability
 * records from the earliest unload time up to now. For each vehicle it then reports the latest end
 * time after that vehicle's own unload. A trip offer saves a pending accept/reject record whose
 * expiry comes from a configurable number of minutes, sends push and WhatsApp notices, then
 * schedules a TripConfirmationEvent for that expiry. When the event reaches
 * handleTripConfirmationEvent, a record still pending for the same pilot is rejected
 * automatically.
 */
package com.dortavik.prime.tracking.pilot.common.service.planning.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.constants.ReasonConstants;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotNewDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReasonDto;
import com.dortavik.prime.tracking.pilot.common.dto.TripConfirmationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotAcceptRejectRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.UnavailabilityRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.UnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.VehicleMatchingRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.VehicleMatchingResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTripActionType;
import com.dortavik.prime.tracking.pilot.common.enums.ReasonCategory;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.ReasonService;
import com.dortavik.prime.tracking.pilot.common.service.TripAcceptRejectMetadataService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotTripActionService;
import com.dortavik.prime.tracking.pilot.common.service.planning.PlanningExternalService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.VehicleMatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.TripConfirmationEvent;
import com.dortavik.prime.tracking.pilot.common.service.whatsapp.WhatsappNotificationService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Dependencies come in through the Lombok-generated constructor and every field is final, so calls
 * share only what the injected services persist.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class PlanningExternalServiceImpl implements PlanningExternalService {

  private static final Logger log = LoggerFactory.getLogger(PlanningExternalServiceImpl.class);

  private final PilotVehicleMappingService pilotVehicleMappingService;
  private final PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;
  private final VehicleMatchingService vehicleMatchingService;
  private final TripAcceptRejectMetadataService tripAcceptRejectMetadataService;
  private final PrimePropertyService primePropertyService;
  private final UserService userService;
  private final PilotAppNotificationService pilotAppNotificationService;
  private final CommandExecutor commandExecutor;
  private final ReasonService reasonService;
  private final PilotTripActionService pilotTripActionService;
  private final WhatsappNotificationService whatsappNotificationService;

  /**
   * Returns one response per request only when at least one requested vehicle has an in-progress
   * mapping. A null or empty request list, or no mappings at all, gives an empty list rather than
   * per-vehicle nulls.
   */
  @Override
  public List<UnavailabilityResponseDto> getUnavailabilityDuration(
      @Valid List<UnavailabilityRequestDto> requestDto) {
    // Captured once so the pilot and vehicle queries share the same upper bound.
    DateTime endTime = DateTime.now();
    if (!CollectionUtils.isEmpty(requestDto)) {
      Map<String, List<Unavailability>> pilotUnavailabilityMap = new HashMap<>();
      Map<String, List<Unavailability>> vehicleUnavailabilityMap = new HashMap<>();
      Map<String, PilotVehicleMapping> vehicleNumberToMappingMap = new HashMap<>();
      log.info("Getting the unavailability duration of size {}", requestDto.size());
      List<String> vehicleNumbers = requestDto.stream()
          .map(UnavailabilityRequestDto::getVehicleNumber).collect(Collectors.toList());
      List<PilotVehicleMapping> mappingList = pilotVehicleMappingService
          .findByVehicleNumberInAndMappingStatusAndIsActive(
              vehicleNumbers,
              PilotVehicleMappingStatus.IN_PROGRESS);
      log.info("Pilot vehicle mapping size is {}", mappingList.size());
      if (!CollectionUtils.isEmpty(mappingList)) {
        // toMap has no merge function here, so two in-progress mappings for the same vehicle make
        // this throw IllegalStateException.
        vehicleNumberToMappingMap = mappingList.stream()
            .collect(Collectors.toMap(PilotVehicleMapping::getVehicleNumber, Function.identity()));
        // The earliest unload time across all requests opens one query window for every vehicle.
        // For example, unload times 1000 and 4000 give a window from 1000 to now, and each
        // vehicle's own unload time filters the results later. Requests without an unload time are
        // skipped here.
        Long minimumUnloadingTime = requestDto.stream()
            .map(UnavailabilityRequestDto::getUnloadedTimeStamp).filter(Objects::nonNull)
            .min(Comparator.comparing(x -> x)).orElse(null);
        List<Long> mappedPilotIds = mappingList.stream().map(PilotVehicleMapping::getPilotId)
            .distinct()
            .collect(Collectors.toList());
        List<String> mappedVehicleNumbers = mappingList.stream()
            .map(PilotVehicleMapping::getVehicleNumber).distinct().collect(
                Collectors.toList());
        // If no request has an unload time, both maps stay empty, so every mapped vehicle gets
        // null end times and isUnavailableForDuration false.
        if (!Objects.isNull(minimumUnloadingTime)) {
          pilotUnavailabilityMap = getPilotUnavailabilityMap(mappedPilotIds,
              new DateTime(minimumUnloadingTime),
              endTime);
          vehicleUnavailabilityMap = getVehicleUnavailabilityMap(mappedVehicleNumbers,
              new DateTime(minimumUnloadingTime),
              endTime);
        }
        return createResponseDto(requestDto, pilotUnavailabilityMap, vehicleUnavailabilityMap
            , vehicleNumberToMappingMap);
      }
    }
    return new ArrayList<>();
  }

  /**
   * A null request or one without vehicle numbers gives an empty list. Otherwise
   * placementTimeStamp and placementBufferTime are dereferenced directly, so both must be set.
   */
  @Override
  public List<VehicleMatchingResponseDto> getMatchedVehicles(
      @Valid VehicleMatchingRequestDto vehicleMatchingRequestDto) {
    if (vehicleMatchingRequestDto != null && !CollectionUtils
        .isEmpty(vehicleMatchingRequestDto.getVehicleNumbers())) {

      List<String> vehicleNumbers = vehicleMatchingRequestDto.getVehicleNumbers();
      DateTime placementTimeStamp = vehicleMatchingRequestDto.getPlacementTimeStamp();
      Long placementBufferTime = vehicleMatchingRequestDto.getPlacementBufferTime();
      // Placement may not be later than unloading; equal timestamps pass.
      if (placementTimeStamp.isAfter(vehicleMatchingRequestDto.getUnloadedTimeStamp())) {
        throw new PrimeException("Placement time is after unloaded time");
      }
      // Comparing the buffer with placement epoch millis keeps the window start from going before
      // the epoch.
      if (placementBufferTime > placementTimeStamp.getMillis()) {
        throw new PrimeException("Placement buffer time is greater than placement time");
      }

      // The match window runs from placement minus buffer to unloading. For example, placement at
      // 10:00 with a 1,800,000 ms buffer starts it at 09:30. intValue() narrows the buffer to int,
      // so a buffer above Integer.MAX_VALUE ms wraps.
      List<String> matchedVehicles = vehicleMatchingService.
          getMatchedVehicles(vehicleNumbers, placementTimeStamp.minusMillis(
              placementBufferTime.intValue()),
              vehicleMatchingRequestDto.getUnloadedTimeStamp());

      return vehicleNumbers.stream().map(vehicle -> {

        VehicleMatchingResponseDto responseDto = new VehicleMatchingResponseDto();
        // isAvailable is set only for matched vehicles; the others keep whatever default the DTO
        // has. Output order follows the request's vehicle list.
        if (matchedVehicles.contains(vehicle)) {
          responseDto.setIsAvailable(true);
        }
        responseDto.setVehicleNumber(vehicle);
        return responseDto;

      }).collect(Collectors.toList());
    }

    return new ArrayList<>();
  }

  /**
   * The steps run in a fixed order: resolve the in-progress mapping and its pilot, save the
   * pending record, copy its expiry into the DTO, notify by push and WhatsApp, then schedule the
   * expiry event. The method either returns true or throws.
   */
  @Override
  public Boolean saveTripAcceptRejectMetadataAndSendNotificationToPilot(
      @Valid TripConfirmationDto tripConfirmationDto) {
    PilotVehicleMapping pilotVehicleMapping = pilotVehicleMappingService
        .findByVehicleNumberAndMappingStatusAndIsActive(
            tripConfirmationDto.getVehicleNumber(), PilotVehicleMappingStatus.IN_PROGRESS);
    if (Objects.isNull(pilotVehicleMapping)) {
      throw new PrimeException("Pilot vehicle mapping doesn't exist for vehicle number: %s",
          tripConfirmationDto.getVehicleNumber());
    }
    // fail if no primary pilot is assigned
    Long pilotId = pilotVehicleMapping.getPilotId();
    if (pilotId == null) {
      throw new PrimeException(
          "No primary pilot found for vehicle number: " + tripConfirmationDto.getVehicleNumber());
    }
    User user = userService.findById(pilotId);
    TripAcceptRejectMetadata tripAcceptRejectMetadata = updateAndSaveTripAcceptRejectMetadataForTripPilotAction(
        tripConfirmationDto, user);
    // This must come right after the save, because the push notice and the scheduled event both
    // read the accept-by time from the DTO.
    tripConfirmationDto.setAcceptByTime(tripAcceptRejectMetadata.getEventExpiredTimeStamp());
    sendPushNotificationToPilotApp(tripConfirmationDto, user);
    // Expiry minutes and penalty hours only feed the WhatsApp message. The next available time is
    // now plus the penalty hours, e.g. 12 hours from 09:00 gives 21:00.
    Integer expiryTime = getTripPilotActionAutoExpiryMinutes();
    Integer nat = pilotTripActionService.getPenaltyHours();
    String nextAvailableTime = TimeUtilsPrime.getDateTimeFormat(DateTime.now().plusHours(nat));
    whatsappNotificationService.generateWhatsappNotificationForPilotTripAction(tripConfirmationDto,
        user, expiryTime, nextAvailableTime);
    // The event is scheduled for the accept-by time, so it fires when the pilot's window to
    // respond closes.
    createTripConfirmationEvent(tripConfirmationDto.getLineHaulTripId(),
        tripConfirmationDto.getAcceptByTime(), pilotId);
    return true;
  }

  /**
   * Triggers a push notification to the pilot app
   * to accept/reject the assigned trip
   */
  private void sendPushNotificationToPilotApp(TripConfirmationDto lineHaulDto, User pilotUser) {
    NotificationDetailsDto notificationDetailsDto = new NotificationDetailsDto();
    // The report time is the placement timestamp, and accept-by is the expiry already copied from
    // the saved record.
    PilotNewDutyDto pilotNewDutyDto = PilotNewDutyDto.builder()
        .placementLocation(lineHaulDto.getPlacementLocation())
        .reportTime(lineHaulDto.getPlacementTimestamp())
        .acceptByTime(lineHaulDto.getAcceptByTime()).build();
    notificationDetailsDto.setPilotNewDutyDto(pilotNewDutyDto);
    pilotAppNotificationService.createAndSendNotifications(pilotUser,
        notificationDetailsDto, PilotAppNotificationType.PILOT_DUTY_NEW, null, null);
  }

  /**
   * Only the latest record for the trip is checked. It is rejected only if it is still pending,
   * belongs to the event's pilot, and has an expiry that is missing or not after the scheduled
   * time. For example, an expiry of 10:05 with an event scheduled at 10:05 is rejected, while a
   * newer offer to another pilot is left alone.
   */
  @Override
  public void handleTripConfirmationEvent(TripConfirmationEvent event) {
    TripAcceptRejectMetadata tripAcceptRejectMetadata = tripAcceptRejectMetadataService
        .getLatestByLineHaulTripId(event.getLineHaulTripId());
    if (Objects.isNull(tripAcceptRejectMetadata)) {
      throw new PrimeException("No entry found in trip accept reject metadata for id: %s",
          event.getLineHaulTripId());
    }
    // auto reject if pilot took no action
    if (PilotTripAction.PENDING_FOR_CONFIRMATION.equals(
        tripAcceptRejectMetadata.getPilotTripAction())
        && Objects.equals(tripAcceptRejectMetadata.getPilotId(), event.getPilotId())
        && (tripAcceptRejectMetadata.getEventExpiredTimeStamp() == null
        || !tripAcceptRejectMetadata.getEventExpiredTimeStamp()
        .isAfter(event.getScheduledTimestamp()))) {
      // The reason is a fixed active auto-rejection reason; reasonDto is used without a null
      // check, so that reason must exist.
      ReasonDto reasonDto = reasonService
          .findActiveReasonByReasonAndSubReasonAndReasonCategory(
              "AUTO_PILOT_TRIP_ACTION_REJECTION",
              ReasonConstants.AUTO_REJECTION_SUB_REASON,
              ReasonCategory.AUTO_PILOT_TRIP_REJECTION);
      PilotAcceptRejectRequestDto pilotAcceptRejectRequestDto = PilotAcceptRejectRequestDto
          .builder().actionType(PilotTripActionType.REJECT_TRIP).reasonId(reasonDto.getId())
          .customReason(reasonDto.getCustomReason()).build();
      User pilot = userService.findById(event.getPilotId());
      // The rejection goes through the same accept/reject path a pilot's own action uses, with the
      // extra flag set to true.
      pilotTripActionService.acceptRejectTrip(pilotAcceptRejectRequestDto, pilot, true);
    }
  }

  /**
   * Each offer builds a fresh record that starts as pending, with pilotName holding only the first
   * name. handleTripConfirmationEvent later reads the latest record per trip.
   */
  private TripAcceptRejectMetadata updateAndSaveTripAcceptRejectMetadataForTripPilotAction(
      TripConfirmationDto lineHaulDto, User pilot) {
    // The expiry is measured from now, so the accept-by time is save time plus the configured
    // minutes.
    Integer tripPilotActionAutoExpiryMinutes = getTripPilotActionAutoExpiryMinutes();
    TripAcceptRejectMetadata tripAcceptRejectMetadata = TripAcceptRejectMetadata.builder()
        .lineHaulTripId(lineHaulDto.getLineHaulTripId())
        .vehicleNumber(lineHaulDto.getVehicleNumber())
        .pilotTripAction(PilotTripAction.PENDING_FOR_CONFIRMATION)
        .pilotId(pilot.getId())
        .pilotName(pilot.getFirstName())
        .eventFiredTimeStamp(DateTime.now())
        .eventExpiredTimeStamp(DateTime.now().plusMinutes(tripPilotActionAutoExpiryMinutes))
        .build();
    return tripAcceptRejectMetadataService.save(tripAcceptRejectMetadata);
  }

  /**
   * Falls back to 5 minutes when the property yields no value. It is read on each call, so a
   * property change applies to the next offer.
   */
  private Integer getTripPilotActionAutoExpiryMinutes() {
    return primePropertyService
        .getValueOrDefault(PrimePropertyName.PENDING_FOR_CONFIRMATION_LINE_HAUL_EXPIRED_MINUTES, 5,
            Integer.class);
  }

  private void createTripConfirmationEvent(Long lineHaulId, DateTime executionTimestamp,
      Long pilotId) {
    // The event carries the trip, the pilot and the accept-by time that
    // handleTripConfirmationEvent later compares against the record.
    TripConfirmationEvent event = new TripConfirmationEvent();
    event.setLineHaulTripId(lineHaulId);
    event.setPilotId(pilotId);
    event.setScheduledTimestamp(executionTimestamp);
    // A scheduling failure is logged and thrown. Metadata and notifications are already out, but
    // no auto-rejection will run.
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException ex) {
      log.error("Failed to schedule {} event", event.getClass(), ex);
      throw new PrimeException("Failed to schedule trip confirmation event for trip: %s",
          lineHaulId);
    }
  }

  /**
   * Keeps the request's order and length, one response per request; vehicles without a mapping get
   * both times null.
   */
  private List<UnavailabilityResponseDto> createResponseDto(
      List<UnavailabilityRequestDto> requestDto,
      Map<String, List<Unavailability>> pilotUnavailabilityMap,
      Map<String, List<Unavailability>> vehicleUnavailabilityMap,
      Map<String, PilotVehicleMapping> vehicleNumberToMappingMap) {
    List<UnavailabilityResponseDto> unavailabilityResponseDtos = new ArrayList<>();
    for (UnavailabilityRequestDto dto : requestDto) {
      if (vehicleNumberToMappingMap.containsKey(dto.getVehicleNumber())) {
        PilotVehicleMapping pilotVehicleMapping = vehicleNumberToMappingMap
            .get(dto.getVehicleNumber());

        // Pilot ids are turned into strings because both maps are keyed by the String refId of the
        // unavailability records.
        Long pilot = getUnavailabilityTime(String.valueOf(pilotVehicleMapping.getPilotId()),
            pilotUnavailabilityMap, dto.getUnloadedTimeStamp());

        Long vehicle = getUnavailabilityTime(pilotVehicleMapping.getVehicleNumber(),
            vehicleUnavailabilityMap, dto.getUnloadedTimeStamp());
        unavailabilityResponseDtos.add(convert(dto.getVehicleNumber(), pilot, vehicle));
      } else {
        unavailabilityResponseDtos.add(convert(dto.getVehicleNumber(), null, null));
      }

    }
    return unavailabilityResponseDtos;
  }

  /**
   * isUnavailableForDuration is true only when both the pilot and the vehicle have an end time
   * after unloading; one alone leaves it false.
   */
  private UnavailabilityResponseDto convert(String vehicleNumber,
      Long pilotUnavailabilityEndTime,
      Long vehicleUnavailabilityEndTime) {
    return UnavailabilityResponseDto.builder()
        .vehicleNumber(vehicleNumber)
        .pilotUnavailabilityEndTime(pilotUnavailabilityEndTime)
        .vehicleUnavailabilityEndTime(vehicleUnavailabilityEndTime)
        .isUnavailableForDuration(
            null != pilotUnavailabilityEndTime && null != vehicleUnavailabilityEndTime).build();
  }

  /**
   * Picks the latest end time strictly after this vehicle's own unload time. For example, with
   * unloading at 10:00 and end times of 09:00, 11:00 and 13:00, it returns 13:00 in millis. It
   * returns null when the key is absent, the unload time is null, or no end time falls after it.
   */
  private Long getUnavailabilityTime(String refId,
      Map<String, List<Unavailability>> unavailabilityMap,
      Long unloadedTimeStamp) {
    if (unavailabilityMap.containsKey(refId) && !Objects.isNull(unloadedTimeStamp)) {
      List<Unavailability> unavailabilities = unavailabilityMap.get(refId);
      DateTime unloadedDateTime = new DateTime(unloadedTimeStamp);
      Optional<DateTime> dateTime = unavailabilities.stream()
          .map(Unavailability::getEndTimestamp).filter(unloadedDateTime::isBefore)
          .max(Comparator.comparing(x -> x))
          ;
      if (dateTime.isPresent()) {
        return dateTime.get().getMillis();
      }
    }
    return null;
  }

  private Map<String, List<Unavailability>> getVehicleUnavailabilityMap(
      List<String> mappedVehicleNumbers,
      DateTime unloadedTimeStamp, DateTime endTime) {
    // When the earliest unload time is now or later there is no window, so no query is made and
    // the map stays empty.
    if (unloadedTimeStamp.isBefore(endTime)) {
      List<Unavailability> vehicleUnavailability = pilotVehicleUnavailabilityService
          .getVehiclesUnavailableForDuration(mappedVehicleNumbers, unloadedTimeStamp, endTime);
      // Records are grouped by refId, which here holds vehicle numbers.
      return vehicleUnavailability.stream()
          .collect(Collectors.groupingBy(Unavailability::getRefId));
    }
    return new HashMap<>();
  }

  private Map<String, List<Unavailability>> getPilotUnavailabilityMap(List<Long> mappedPilotIds,
      DateTime unloadedTimeStamp, DateTime endTime) {
    // Same window rule as for vehicles, with refId holding pilot ids as strings.
    if (unloadedTimeStamp.isBefore(endTime)) {
      List<Unavailability> pilotUnavailability = pilotVehicleUnavailabilityService
          .getPilotUnavailableForDuration(mappedPilotIds, unloadedTimeStamp, endTime);
      return pilotUnavailability.stream().collect(Collectors.groupingBy(Unavailability::getRefId));
    }

    return new HashMap<>();
  }

  /**
   * Throws when no requested vehicle has an in-progress mapping. Vehicles whose pilot is not found
   * among active users are left out, so the result may hold fewer entries than the input.
   */
  @Override
  public Map<String, Pair<String, String>> fetchPilotDetails(List<String> vehicleNumbers) {
    Map<String, Pair<String, String>> vehicleNumberToPilot = new HashMap<>();
    List<PilotVehicleMapping> pilotVehicleMappings = pilotVehicleMappingService
        .findByVehicleNumberInAndMappingStatusAndIsActive(vehicleNumbers,
            PilotVehicleMappingStatus.IN_PROGRESS);
    if (CollectionUtils.isEmpty(pilotVehicleMappings)) {
      throw new PrimeException("Pilot vehicle mapping does not exist");
    }
    List<Long> pilotIds = pilotVehicleMappings.stream().map(PilotVehicleMapping::getPilotId)
        .collect(Collectors.toList());
    // For duplicate vehicle numbers this keeps the later mapping, unlike
    // getUnavailabilityDuration, which throws.
    Map<String, PilotVehicleMapping> vehicleNumberToPilotVehicleMappping = pilotVehicleMappings
        .stream().collect(
            Collectors.toMap(PilotVehicleMapping::getVehicleNumber, Function.identity(),
                (a, b) -> b));
    List<User> users = userService.findByIdInAndIsActive(pilotIds, Boolean.TRUE);
    // A repeated user id in the result would make this toMap throw IllegalStateException.
    Map<Long, User> userIdToUserMap = users.stream()
        .collect(Collectors.toMap(User::getId, Function.identity()));
    for (Map.Entry<String, PilotVehicleMapping> entry : vehicleNumberToPilotVehicleMappping
        .entrySet()) {
      User user = userIdToUserMap.get(entry.getValue().getPilotId());
      if (Objects.nonNull(user)) {
        // The pair holds the pilot's first name first and the contact number second.
        vehicleNumberToPilot.put(entry.getKey(), new Pair<>(user.getFirstName(),
            user.getContactNo()));
      }
    }
    return vehicleNumberToPilot;
  }
}
