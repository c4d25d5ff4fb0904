/*
 * Turns pilot trip events into duty actions, and records a pilot's accept or reject answer for a
 * trip pending confirmation. tripAction finds the pilot's in-progress duty. It maps a REACHED_CWH
 * or LEFT_CWH event onto an ACTIVITY_END or ACTIVITY_START request through
 * generatePilotActionRequestDTO, then hands it to the duty action service: on the app path when a
 * build number is given, on the system path otherwise. acceptRejectTrip finds the vehicle through
 * the pilot's in-progress mapping and loads that vehicle's pending trip metadata. It moves the
 * line haul trip to PLANNED or UNPLANNED, and on reject also records an unavailability window
 * sized by getPenaltyHours. The collaborators are final fields set once by the constructor, so
 * calls share no mutable state here.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionV2RequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripAcceptRejectResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotAcceptRejectRequestDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.CustomQueryService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TripAcceptRejectMetadataService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehiclePlanningService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotTripActionService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators are all injected through the constructor at the end of
 * the class.
 */
@Service
@Slf4j
public class PilotTripActionServiceImpl implements PilotTripActionService {

  private final DutyActionService actionService;
  private final DutyService dutyService;
  private final ActivityService activityService;
  private final ActivityPlanService pilotActivityPlanService;
  private final CustomQueryService customQueryService;
  private final UserService userService;
  private final PrimePropertyService primePropertyService;
  private final PilotVehicleMappingService pilotVehicleMappingService;
  private final TripAcceptRejectMetadataService tripAcceptRejectMetadataService;
  private final VehiclePlanningService vehiclePlanningService;
  private final PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;

  /**
   * Returns false, with no other effect, when the pilot has no in-progress duty. Otherwise it
   * returns true once either branch has run, or it throws. The node type is forced to
   * CLIENT_WAREHOUSE before the request is generated, so every generated request carries that type
   * whatever the client sent.
   */
  @Override
  public Boolean tripAction(Long lhtId, PilotActionV2RequestDTO pilotActionV2RequestDTO, Integer appBuildNumber,
      User pilot)
      throws PrimeException, InvalidAccessTokenException, InvalidActionException {
    log.info("Trip action initiated, {}", pilotActionV2RequestDTO);
    // The calling user from the request context. On the app path its id is checked against the
    // trip and used to find activities. The system path uses the pilot's id for the activity
    // lookup and compares only vendor codes.
    CommonUserContext user = UserContext.current();
    pilotActionV2RequestDTO.setNodeType(NodeType.CLIENT_WAREHOUSE);
    Long dutyId = getCurrentDutyId(pilot.getId());
    if(null == dutyId) {
      return false;
    }
    switch (pilotActionV2RequestDTO.getActionType()) {
      case REACHED_CWH:
      case LEFT_CWH:
        // A non-null build number marks a call from the pilot app. The caller must be onboarded
        // for lhtId, and the update goes through the app-specific action path, which receives that
        // build number.
        if(appBuildNumber != null) {
          validateRequestDTO(lhtId, user.getUserId());
          PilotActionRequestDTO pilotActionRequestDTO = generatePilotActionRequestDTO(pilotActionV2RequestDTO, dutyId, user.getUserId());
          log.info("pilotActionRequestDto: {}, dutyId: {}", pilotActionRequestDTO, dutyId);
          PilotAppDutyDTO pilotAppDutyDTO = actionService.updatePilotActionFromApp(dutyId, pilotActionRequestDTO, appBuildNumber);
          log.info("Result pilotAppDutyDTO: {}", pilotAppDutyDTO);
        } else {
          // Without a build number the action is applied as a system action for the given pilot,
          // with PSE as the trigger source. This is allowed only when the pilot's vendor code
          // equals the calling user's; a mismatch throws and nothing is updated.
          log.info("pilot vendorCode {}, user vendorCode {}, ", pilot.getVendorCode(), user.getVendorCode());
          if(pilot.getVendorCode().equals(user.getVendorCode())) {
            PilotActionRequestDTO pilotActionRequestDTO = generatePilotActionRequestDTO(pilotActionV2RequestDTO, dutyId, pilot.getId());
            log.info("pilotActionRequestDto: {}, dutyId: {}", pilotActionRequestDTO, dutyId);
            PilotDuty pilotDuty = actionService.updatePilotActionFromSystem(dutyId, pilotActionRequestDTO.getActivityId(),
                pilotActionRequestDTO.getVehicleNodeTrackingId(), pilotActionRequestDTO.getActionType(),
                pilotActionRequestDTO.getTimestamp(), HistoryTriggerSource.PSE, pilotActionRequestDTO.getNodeId(),
                pilotActionRequestDTO.getNodeType(), Boolean.FALSE, pilot.getId(), "", "Activity end by auto checkin feature");
            log.info("Result pilotDuty: {}", pilotDuty);
          } else {
            throw new PrimeException("This trip/vehicle is not assigned to this Fo.");
          }
        }
        // The results of both paths are only logged; success is reported by returning true.
        return true;
      // Any other action type throws, so only the two warehouse events ever reach the duty
      // services.
      default:
        throw new PrimeException("Invalid Trip Action " + pilotActionV2RequestDTO.getActionType());
    }
  }

  /**
   * Throws PrimeException when the custom query reports that the user is not onboarded for the
   * trip, and returns normally otherwise.
   */
  private void validateRequestDTO(
    Long lhtId, Long pilotId) {

    if(!isValidPilotOnboardedForTrip(pilotId, lhtId)){
      throw new PrimeException("This trip/vehicle is not assigned to this pilot.");
    }
  }


  /**
   * Location and node are copied from the v2 DTO, and the timestamp is the server's current time
   * rather than a client value. REACHED_CWH ends the duty's IN_PROGRESS activity at its last
   * planned node. LEFT_CWH starts its PLANNED activity at its first node. For any other action
   * type the action type and both ids stay unset. When no matching activity exists, the activity
   * id and the tracking id are both null.
   */
  @Override
  public PilotActionRequestDTO generatePilotActionRequestDTO(PilotActionV2RequestDTO pilotActionV2RequestDTO,
                                                             Long dutyId, Long userId) {
    PilotActionRequestDTO pilotActionRequestDTO = new PilotActionRequestDTO();
    pilotActionRequestDTO.setLatitude(pilotActionV2RequestDTO.getLatitude());
    pilotActionRequestDTO.setLongitude(pilotActionV2RequestDTO.getLongitude());
    pilotActionRequestDTO.setNodeId(pilotActionV2RequestDTO.getNodeId());
    pilotActionRequestDTO.setNodeType(pilotActionV2RequestDTO.getNodeType());
    pilotActionRequestDTO.setTimestamp(DateTime.now());
    switch (pilotActionV2RequestDTO.getActionType()) {
      case REACHED_CWH:
        pilotActionRequestDTO.setActionType(PilotDutyActionType.ACTIVITY_END);
        pilotActionRequestDTO.setActivityId(getActivityIdFromDutyIdAndPilotIdAndActivityStatus(dutyId, userId , Collections.singletonList(ActivityStatus.IN_PROGRESS)));
        pilotActionRequestDTO.setVehicleNodeTrackingId(getLastVntIdFromActivityId(pilotActionRequestDTO.getActivityId()));
        break;
      case LEFT_CWH:
        pilotActionRequestDTO.setActionType(PilotDutyActionType.ACTIVITY_START);
        pilotActionRequestDTO.setActivityId(getActivityIdFromDutyIdAndPilotIdAndActivityStatus(dutyId, userId , Collections.singletonList(ActivityStatus.PLANNED)));
        pilotActionRequestDTO.setVehicleNodeTrackingId(getFirstVntIdFromActivityId(pilotActionRequestDTO.getActivityId()));
        break;
      default:
    }
    return pilotActionRequestDTO;
  }

  private boolean isValidPilotOnboardedForTrip(Long pilotId, Long lhtId) {
    return customQueryService.isValidPilotOnboardedForTrip(pilotId, lhtId);
  }

  /**
   * Returns the id of the latest IN_PROGRESS duty for the user, or null when there is none, which
   * makes tripAction return false.
   */
  private Long getCurrentDutyId(Long userId) {
    PilotDuty pilotDuty = dutyService.getLastDutyByPilotIdAndStatusIn(userId, PilotDutyState.IN_PROGRESS);
    return pilotDuty != null ? pilotDuty.getId() : null;
  }

  /**
   * Returns null when none of the pilot's activities on that duty has one of the given statuses.
   */
  private Long getActivityIdFromDutyIdAndPilotIdAndActivityStatus(Long dutyId, Long pilotId, List<ActivityStatus> activityStatuses) {
    PilotActivity pilotActivity = activityService.findByPilotDutyIdAndPilotIdAndActivityStatusIn(dutyId,pilotId,activityStatuses);
    return pilotActivity != null ? pilotActivity.getId() : null;
  }

  /**
   * The plans come ordered by node sequence, highest first, so index 0 is the activity's last
   * node. A null activity id or an empty plan list gives null.
   */
  private Long getLastVntIdFromActivityId(Long activityId) {
    if(activityId == null){
      return null;
    }
    List<PilotActivityPlan> pilotActivityPlans = pilotActivityPlanService.findAllByPilotActivityIdOrderByNodeSequenceDesc(activityId);
    return !pilotActivityPlans.isEmpty() ? pilotActivityPlans.get(0).getVehicleNodeTrackingId() : null;
  }

  private Long getFirstVntIdFromActivityId(Long activityId) {
    if(activityId == null){
      return null;
    }
    // Uses the same descending list as getLastVntIdFromActivityId and takes its final element, the
    // lowest sequence. For example, plans with sequences 3, 2, 1 give the tracking id of sequence
    // 1.
    List<PilotActivityPlan> pilotActivityPlans = pilotActivityPlanService.findAllByPilotActivityIdOrderByNodeSequenceDesc(activityId);
    return !pilotActivityPlans.isEmpty() ?
      pilotActivityPlans.get(pilotActivityPlans.size() - 1).getVehicleNodeTrackingId() : null;
  }

  /**
   * Service to accept/reject the pilot trip, from the pilot app or by auto reject
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.TRIP_ACCEPT_REJECT_ACTION, key = "#{#args[0]}"))
  public TripAcceptRejectResponseDto acceptRejectTrip(
    PilotAcceptRejectRequestDto pilotAcceptRejectRequestDto, User pilot, Boolean autoReject)
    throws PrimeException {
    log.info("Received request for Accept/Reject Trip with request: {}, user: {}, autoReject: {}",
      pilotAcceptRejectRequestDto, pilot, autoReject);
    // A null pilot is rejected before any lookup or security context change.
    if (Objects.isNull(pilot)) {
      throw new PrimeException("Pilot not present.");
    }
    // Only when autoReject is exactly FALSE is the pilot's email placed in the security context; a
    // null autoReject skips this step just as TRUE does.
    if (Boolean.FALSE.equals(autoReject)) {
      setAuthenticationDetails(pilot.getEmail());
    }
    // The vehicle comes from the pilot's IN_PROGRESS mapping; without one there is no vehicle
    // number to look up trip metadata by.
    String vehicleNumber = fetchVehicleNumberFromPilotId(pilot.getId());
    if (Objects.isNull(vehicleNumber)) {
      throw new PrimeException("Pilot vehicle mapping not found for pilot id: %s", pilot.getId());
    }

    // Only metadata still PENDING_FOR_CONFIRMATION is loaded. A second answer for the same vehicle
    // therefore finds nothing and fails at the null check below.
    TripAcceptRejectMetadata tripAcceptRejectMetadata = tripAcceptRejectMetadataService.getByVehicleNumberAndStatus(
      vehicleNumber, PilotTripAction.PENDING_FOR_CONFIRMATION);

    if (Objects.isNull(tripAcceptRejectMetadata)) {
      throw new PrimeException(String.format("Trip has already been accepted/rejected" +
        " for the vehicle number: %s", vehicleNumber));
    }

    switch (pilotAcceptRejectRequestDto.getActionType()) {
      case ACCEPT_TRIP:
        // Accept marks the metadata ACCEPT, moves the line haul trip to PLANNED, then saves the
        // metadata.
        tripAcceptRejectMetadata.setPilotTripAction(PilotTripAction.ACCEPT);
        vehiclePlanningService.updateLineHaulTripStatus(tripAcceptRejectMetadata.getLineHaulTripId(),
          TripStatus.PLANNED.name());
        tripAcceptRejectMetadataService.save(tripAcceptRejectMetadata);
        return TripAcceptRejectResponseDto.builder()
          .success(Boolean.TRUE)
          .build();

      case REJECT_TRIP:
        log.info("Rejecting trip for pilot id: {}", pilot.getId());
        // The penalty in hours sizes the unavailability window created below for the rejecting
        // vehicle.
        Integer penaltyHours = getPenaltyHours();
        tripAcceptRejectMetadata.setPilotTripAction(PilotTripAction.REJECT);
        tripAcceptRejectMetadata.setRejectionReasonId(pilotAcceptRejectRequestDto.getReasonId());
        // The custom reason is written only when one is given, so a null does not overwrite what
        // the metadata already holds.
        if(!Objects.isNull(pilotAcceptRejectRequestDto.getCustomReason())) {
          tripAcceptRejectMetadata.setCustomRejectionReason(pilotAcceptRejectRequestDto.getCustomReason());
        }
        //create/update pilot vehicle unavailability record.
        Unavailability unavailability = pilotVehicleUnavailabilityService
          .createUpdateVehicleUnavailabilityOnTripReject(vehicleNumber, penaltyHours);

        // The trip goes back to UNPLANNED. The response reports the unavailability end time,
        // formatted, as the next available time.
        vehiclePlanningService.updateLineHaulTripStatus(tripAcceptRejectMetadata.getLineHaulTripId(),
          TripStatus.UNPLANNED.name());
        tripAcceptRejectMetadataService.save(tripAcceptRejectMetadata);
        return TripAcceptRejectResponseDto.builder().success(Boolean.TRUE)
          .nextAvailableTime(TimeUtilsPrime.formatDateTime(unavailability.getEndTimestamp()))
          .build();
      // An action type other than accept or reject throws before the metadata is saved.
      default:
        throw new PrimeException("Invalid Trip Action: %s ", pilotAcceptRejectRequestDto.getActionType());
    }
  }

  /**
   * Reads the reject penalty in hours as an Integer from the property service, passing the
   * constant default as the fallback.
   */
  @Override
  public Integer getPenaltyHours() {
    return primePropertyService.getValueOrDefault(
        PrimePropertyName.PILOT_TRIP_REJECT_PENALTY_UNAVAILABILITY_HOURS,
        Constants.DEFAULT_PILOT_TRIP_REJECT_PENALTY_UNAVAILABILITY_HOURS, Integer.class);
  }

  /**
   * Places an authentication in the current security context, with the username as principal, null
   * credentials and an empty authority list.
   */
  private void setAuthenticationDetails(final String username) {
    UsernamePasswordAuthenticationToken authentication = null;
    Collection<? extends GrantedAuthority> authorities = new ArrayList<>();
    authentication = new UsernamePasswordAuthenticationToken(username, null, authorities);
    SecurityContextHolder.getContext().setAuthentication(authentication);
  }

  /**
   * Returns the vehicle number from the pilot's IN_PROGRESS mapping, or null when there is none,
   * which makes acceptRejectTrip throw.
   */
  private String fetchVehicleNumberFromPilotId(final Long pilotId) {
    PilotVehicleMapping inProgressMapping = pilotVehicleMappingService
      .findByPilotIdAndMappingStatusAndIsActive(pilotId, PilotVehicleMappingStatus.IN_PROGRESS);
    return !Objects.isNull(inProgressMapping) ? inProgressMapping.getVehicleNumber() : null;
  }

  /**
   * Spring injects every service through this constructor; the ConstructorProperties names match
   * the parameters in order.
   */
  @Autowired
  @ConstructorProperties({"actionService", "dutyService", "activityService",
    "pilotActivityPlanService", "customQueryService", "userService", "primePropertyService",
    "pilotVehicleMappingService", "tripAcceptRejectMetadataService", "vehiclePlanningService", "pilotVehicleUnavailabilityService",})
  public PilotTripActionServiceImpl(final DutyActionService actionService, final DutyService dutyService,
                                    final ActivityService activityService, final ActivityPlanService pilotActivityPlanService,
                                    final CustomQueryService customQueryService, final UserService userService,
                                    final PrimePropertyService primePropertyService,
                                    final PilotVehicleMappingService pilotVehicleMappingService,
                                    final TripAcceptRejectMetadataService tripAcceptRejectMetadataService,
                                    final VehiclePlanningService vehiclePlanningService,
                                    final PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService) {
    this.actionService = actionService;
    this.dutyService = dutyService;
    this.activityService = activityService;
    this.pilotActivityPlanService = pilotActivityPlanService;
    this.customQueryService = customQueryService;
    this.userService = userService;
    this.primePropertyService = primePropertyService;
    this.pilotVehicleMappingService = pilotVehicleMappingService;
    this.tripAcceptRejectMetadataService = tripAcceptRejectMetadataService;
    this.vehiclePlanningService = vehiclePlanningService;
    this.pilotVehicleUnavailabilityService = pilotVehicleUnavailabilityService;
  }
}
