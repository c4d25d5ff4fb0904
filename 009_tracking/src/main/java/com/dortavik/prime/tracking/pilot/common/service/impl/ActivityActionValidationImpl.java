/*
 * Checks pilot actions on an activity before they are applied: starting, reaching or leaving a
 * plan point, and ending it, plus trip verification on start and manual allocation changes on a
 * vehicle. Started and ended state comes only from timestamps on PilotActivity, through
 * checkHasStarted and checkHasEnded, which validateAction and checkHasCompletedPlan reuse.
 * Rejections are raised as InvalidActionException with an ErrorCode, or as PrimeException for the
 * advance check. Activity-end event data and allocation requests are checked through Validator
 * chains. Plans, handover state, trip data, hub metadata and temporary-pilot flags come from
 * injected services, and the class keeps no mutable state of its own.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotManagementPermission;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.pojo.AllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.pojo.TimedAllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.UserProfileService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ActivityActionValidationImpl implements ActivityActionValidation {

  private static final Logger log = LoggerFactory.getLogger(ActivityActionValidationImpl.class);

  @Autowired
  DutyActionValidation dutyActionValidation;

  @Autowired
  ActivityPlanService activityPlanService;

  @Autowired
  private VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired
  private UserProfileService userProfileService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  /**
   * Returns false only for a null pilot; every other rejection throws, and a passing action
   * returns true. The duty must belong to the pilot before any per-action check runs.
   * ACTIVITY_START checks, in order: duty started, activity not started, co-pilots at a pitstop,
   * activity not ended, then whether firstActivity is still PLANNED or already IN_PROGRESS.
   * PLAN_REACHED and PLAN_LEFT need a started, unended activity, and ACTIVITY_END adds a handover
   * check.
   */
  @Override
  public boolean validateAction(
      User pilot,
      PilotDuty duty,
      PilotActivity activity,
      PilotActivity firstActivity,
      List<PilotActivity> coPilotActivities,
      PilotActionRequestDTO actionDto,
      HistoryTriggerSource historyTriggerSource)
      throws InvalidActionException {

    if (pilot == null) {
      return false;
    }

    if (!pilot.getId().equals(duty.getPilotId())) {
      throw new InvalidActionException(ErrorCode.INVALID_USER);
    }

    if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_START) {
      if (!dutyActionValidation.checkHasStarted(duty)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_NOT_START);
      }
      if (checkHasStarted(activity)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_TRIP_ALREADY_START);
      }

      if (!this.validateActivityStart(activity, coPilotActivities)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_CO_PILOTS_NOT_SCANNED);
      }

      if (checkHasEnded(activity)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_TRIP_ALREADY_END);
      }

      /* the past activity is still planned but the current action is for another activity */
      if (firstActivity != null
          && firstActivity.getActivityStatus().equals(ActivityStatus.PLANNED)
          && !firstActivity.getId().equals(activity.getId())) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_PREVIOUS_ACTIVITY_NOT_STARTED);
      }

      // Unlike the check above, this has no id comparison, so an IN_PROGRESS firstActivity blocks
      // the start even when it is the requested activity.
      if (firstActivity != null
          && firstActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_PREVIOUS_ACTIVITY_IN_PROGRESS);
      }

      //do handover checks
      if (actionDto.getVehicleNodeTrackingId() != null) {
        List<PilotActivityPlan> activityPlans =
            activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
        if (vehicleAssetHandoverService.isEligibleForHandover(activity, activityPlans)) {
          if (!vehicleAssetHandoverService
              .checkIfHandoverCompleted(activity, activityPlans, PilotDutyActionType.ACTIVITY_START_HANDOVER)) {
            throw new InvalidActionException(ErrorCode.INVALID_ACTION_HANDOVER_INCOMPLETE);
          }
        }
      }

    } else if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_REACHED
        || actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_LEFT) {

      // The outer test only guards the two throws; the not-started error takes precedence when
      // both apply.
      if (!checkHasStarted(activity) || checkHasEnded(activity)) {
        if (!checkHasStarted(activity)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_TRIP_NOT_START);
        }
        if (checkHasEnded(activity)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_TRIP_ALREADY_END);
        }
      }
    } else if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {

      if (!checkHasStarted(activity)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_TRIP_NOT_START);
      }
      if (checkHasEnded(activity)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_TRIP_ALREADY_END);
      }
      // Check Handover
      List<PilotActivityPlan> activityPlans =
          activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
      if (vehicleAssetHandoverService.isEligibleForHandover(activity, activityPlans) && !vehicleAssetHandoverService
          .checkIfHandoverCompleted(activity, activityPlans, PilotDutyActionType.ACTIVITY_END_HANDOVER)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_HANDOVER_INCOMPLETE);
      }

    } else {
      // Any other action type, including ACTIVITY_START_SCAN, is rejected here even though
      // validateTripVerification handles that type.
      throw new InvalidActionException("Incorrect action type");
    }
    return true;
  }

  /**
   * Only the manual start timestamp counts; an actual start timestamp alone does not make the
   * activity started here.
   */
  @Override
  public boolean checkHasStarted(PilotActivity activity) {
    return (null != activity.getManualStartTimestamp());
  }

  /**
   * Ended when both manual timestamps are set or both actual timestamps are set. A manual
   * completion without a manual start does not count, so it cannot end an activity on its own.
   */
  @Override
  public boolean checkHasEnded(PilotActivity activity) {
    return (null != activity.getManualCompletionTimestamp() && null != activity
        .getManualStartTimestamp())
        || (null != activity.getActualStartTimestamp() && null != activity.getActualCompletionTime());
  }

  /**
   * Empty or null plans and an index at or past the size give false. The first point counts as
   * done once the activity has started, and the last once it has ended. Any other point needs a
   * manual out timestamp. Example: with 3 points, index 2 on an ended activity gives true without
   * reading point 2. With 1 point, index 0 checks started first and then ended.
   */
  @Override
  public boolean checkHasCompletedPlan(
      PilotActivity activity, List<PilotActivityPlan> plan, int index) {
    if (!CollectionUtils.isEmpty(plan) && index < plan.size()) {
      if (index == 0 && checkHasStarted(activity)) {
        return true;
      } else if (index == plan.size() - 1 && checkHasEnded(activity)) {
        return true;
      } else {
        PilotActivityPlan point = plan.get(index);
        return point.getManualOutTimestamp() != null;
      }
    }
    return false;
  }

  /**
   * Only activities starting at a PITSTOP need co-pilot checks; other start nodes pass at once. At
   * a pitstop an empty or null list fails. When the activity's driving-pilot flag is TRUE,
   * hasAllCoPilotScanned must pass. A non-driving pilot passes without that check.
   */
  @Override
  public boolean validateActivityStart(
      PilotActivity activity, List<PilotActivity> coPilotActivities) {
    if (activity.getStartNodeType() != NodeType.PITSTOP) {
      return true;
    }

    if (CollectionUtils.isEmpty(coPilotActivities)) {
      return false;
    }

    if (coPilotActivities.size() == 1 && coPilotActivities.get(0).equals(activity.getId())) {
      return true;
    }

    if (activity.getDrivingPilot() == Boolean.TRUE) {
      boolean allScanned = hasAllCoPilotScanned(activity.getId(), coPilotActivities);
      return allScanned;
    }

    return true;
  }

  /**
   * Mirrors validateActivityStart for ending, without the pitstop condition. A pilot whose
   * activity is not flagged as driving cannot end while any co-pilot activity flagged as driving
   * has no manual completion timestamp. A driving pilot passes once the list is non-empty.
   */
  public boolean validateActivityEnd(PilotActivity activity, List<PilotActivity> coPilotActivities) {
    if (CollectionUtils.isEmpty(coPilotActivities)) {
      return false;
    }

    if (coPilotActivities.size() == 1 && coPilotActivities.get(0).equals(activity.getId())) {
      return true;
    }

    if (activity.getDrivingPilot() != Boolean.TRUE) {
      for (PilotActivity coPilotActivity : coPilotActivities) {
        if (null != coPilotActivity.getDrivingPilot()
            && coPilotActivity.getDrivingPilot() == Boolean.TRUE
            && coPilotActivity.getManualCompletionTimestamp() == null) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * The activity with the given id is skipped, so the caller's own entry never blocks. Each other
   * activity counts as scanned if scannedAtStart is set and not FALSE, or it already has a manual
   * start timestamp. The loop does not stop early: one failing co-pilot makes the result false. An
   * empty list gives true.
   */
  public boolean hasAllCoPilotScanned(Long activityId, List<PilotActivity> coPilotActivities) {
    boolean allScanned = true;
    for (PilotActivity coPilotActivity : coPilotActivities) {
      if (activityId.equals(coPilotActivity.getId())
          || ((null != coPilotActivity.getScannedAtStart()
              && (coPilotActivity.getScannedAtStart() != Boolean.FALSE))
              || (coPilotActivity.getManualStartTimestamp() != null))) {
      } else {
        allScanned = false;
      }
    }
    return allScanned;
  }

  /**
   * Checks, in order, that the activity is active, IN_PROGRESS and ends at a PITSTOP, each with
   * its own message on failure. The activity is returned through get() when all pass.
   */
  @Override
  public PilotActivity validateActivityDataOnActivtyEndEvent(PilotActivity activity) {
    return Validator.of(activity, true)
        .validate(Function.identity(), t -> t.getIsActive(), "activity is not active")
        .validate(Function.identity(), t -> ActivityStatus.IN_PROGRESS.equals(t.getActivityStatus()),
            "activity not in in-progress state")
        .validate(Function.identity(), t -> NodeType.PITSTOP.equals(t.getEndNodeType()),
            "end not is not of type pitstop")
        .get();
  }

  /**
   * Allocation permissions are judged on both the current and requested pilot sets.
   * Temporary-pilot flags are fetched once for the union, so pilots being removed are covered as
   * well as those being added. The same isTempMap and sets feed each AllocationValidationContext.
   */
  @Override
  public void validateUpdateAllocationRequest(List<BasicPilotInfoDTO> updatedPilotList,
      List<PilotActivity> existingActivitiesOnVnt, Boolean vehicleIn, DateTime vehicleEtd,
      DateTime now, Long hubId, Long vehicleNodeTrackingId) {
    Set<Long> existingPilotIdSet = existingActivitiesOnVnt.stream().map(PilotActivity::getPilotId)
        .collect(Collectors.toSet());

    Set<Long> updatedPilotIdSet = updatedPilotList.stream().map(UserDto::getId)
        .collect(Collectors.toSet());

    // Example: existing {1,2} and updated {2,3} give {1,2,3} for the temp lookup, while the
    // contexts still receive the two sets separately.
    Set<Long> pilotIds = CommonUtils.union(existingPilotIdSet, updatedPilotIdSet);

    Map<Long, Boolean> isTempMap = driverErpService.isTemp(new ArrayList<>(pilotIds));

    log.info("validateUpdateAllocationRequest pilotIds {} isTempMap {}", pilotIds, isTempMap);

    // Permission checks run on the hub's metadata in order: allocation, deallocation, the time
    // window around the vehicle ETD, then temporary-pilot allocation.
    Validator.of(userProfileService.getMetadata(hubId), true)
        .validate(Function.identity(),
            m -> PilotManagementPermission.ALLOCATION
                .validate(new AllocationValidationContext(m, updatedPilotIdSet, existingPilotIdSet, isTempMap)),
            "Unauthorized request. No permission for manual allocation")
        .validate(Function.identity(),
            m -> PilotManagementPermission.DE_ALLOCATION.validate(
                new AllocationValidationContext(m, updatedPilotIdSet, existingPilotIdSet, isTempMap)),
            "Unauthorized request. No permission for manual deallocation")
        .validate(Function.identity(), m -> {
              TimedAllocationValidationContext ctx =
              new TimedAllocationValidationContext(m, vehicleIn, vehicleEtd, now,
                  AllocationEnums.MANUAL_ALLOCATION_BUFFER.longValue());
              return PilotManagementPermission.TIMED_ALLOCATION.validate(ctx);
            },
            String.format(
                "Manual allocation/deallocation allowed only on vehicles with etd within next %d minutes",
                AllocationEnums.MANUAL_ALLOCATION_BUFFER.longValue() / 60000L))
        .validate(Function.identity(),
            m -> PilotManagementPermission.TEMP_PILOT_ALLOCATION.validate(new AllocationValidationContext(m, updatedPilotIdSet,
                    existingPilotIdSet, isTempMap)),
            "Unauthorized request. Allocation of temp pilot is restricted.")
        .get();

    // no advance pending, but user disallowed to be deallocated
    if (null != vehicleNodeTrackingId && existingPilotIdSet.stream().anyMatch(id -> !updatedPilotIdSet.contains(id))
        && !vehicleTrackingTriggerService.isAdvancePendingForTrackingId(vehicleNodeTrackingId)) {
      // Reached only when a tracking id is given, at least one currently allocated pilot is
      // missing from the updated list, and the trigger service reports no pending advance for that
      // tracking id.
      throw new PrimeException("Trip advance has been given for this pilot. Please cancel the advance to de-allocate this pilot");
    }
  }

  /**
   * Only ACTIVITY_START and ACTIVITY_START_SCAN are checked; other types return at once. Dry runs,
   * non-trip journeys, client codes containing "TRF", verified trips and PLANNED or RUNNING trips
   * all return early. An unverified trip blocks the start only when all of these hold: the request
   * node is a pitstop, the trip is PLACED, and no earlier client warehouse reappears after this
   * node.
   */
  @Override
  public void validateTripVerification(PilotActionRequestDTO actionDto, PilotActivity activity)
      throws InvalidActionException {
    switch (actionDto.getActionType()) {
      case ACTIVITY_START:
      case ACTIVITY_START_SCAN: {
        log.info("validateTripVerification: started {}-{}", actionDto
            .getActionType(), actionDto.getActivityId());
        if (ActivityType.DRY_RUN.equals(activity.getActivityType())) {
          log.info("validateTripVerification: activity is DRY RUN for {}-{}",
              actionDto.getActionType(), actionDto.getActivityId());
          return;
        }
        LinehaulTripDto tripDto = vehicleTrackingTriggerService
            .lookupTripDtoForTripId(actionDto.getVehicleNodeTrackingId());
        // A missing trip for the tracking id is treated as unverified rather than skipped, so the
        // start is rejected.
        if (null == tripDto) {
          log.error("validateTripVerification: null tripDto for {}-{}", actionDto
              .getActionType(), actionDto.getActivityId());
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_LHT_TRIP_NOT_VERIFIED);
        }
        if (JourneyType.NON_TRIP.equals(tripDto.getJourneyType()) || tripDto.getClientCode()
            .contains("TRF")) {
          return;
        }

        Boolean isTripVerified = vehicleTrackingTriggerService
            .getIsTripValidated(tripDto.getJourneyId());
        // A null answer from the trigger service counts as unverified.
        isTripVerified = Optional.ofNullable(isTripVerified).orElse(Boolean.FALSE);
        if (isTripVerified) {
          log.info("validateTripVerification: trip is already verified for {}-{}", actionDto
              .getActionType(), actionDto.getActivityId());
          return;
        }

        // valueOf throws IllegalArgumentException when the stored status text matches no
        // TripStatus constant.
        TripStatus tripStatus = TripStatus.valueOf(tripDto.getTripStatus());
        if (TripStatus.PLANNED.equals(tripStatus) || TripStatus.RUNNING.equals(tripStatus)) {
          log.info("validateTripVerification: trip is PLANNED/RUNNING: {} for {}-{}", tripStatus,
              actionDto.getActionType(), actionDto.getActivityId());
          return;
        }

        boolean isStartNodePS = NodeType.PITSTOP.equals(actionDto.getNodeType());
        boolean isTripPlaced = TripStatus.PLACED.equals(tripStatus);
        boolean isPrevCwhPresentAfterNode = isPrevCwhPresentAfterNode(tripDto.getNodeList(),
            actionDto.getVehicleNodeTrackingId());
        log.info("validateTripVerification: values {}-{}-{}-{} for {}-{}", !isTripVerified,
            isStartNodePS, isTripPlaced, !isPrevCwhPresentAfterNode, actionDto.getActionType(),
            actionDto.getActivityId());
        if (!isTripVerified && isStartNodePS && isTripPlaced && !isPrevCwhPresentAfterNode) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_LHT_TRIP_NOT_VERIFIED);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Walks the trip's nodes in list order. The current stop is matched by tracking id, while
   * warehouses are compared by node id. Client-warehouse node ids before the current stop are
   * collected. After it, the first warehouse whose node id was already collected gives true.
   * Example: [warehouse A, current pitstop, warehouse B, warehouse A] returns true at the second
   * A. If the tracking id never appears, every warehouse is only collected and the result is
   * false.
   */
  private boolean isPrevCwhPresentAfterNode(List<VehicleNodeTrackingDto> nodeList,
      Long nodeVntId) {
    Set<Long> prevCwhIds = new HashSet<>();
    boolean seenCurNode = false;
    for (VehicleNodeTrackingDto node : nodeList) {
      if (node.getId().equals(nodeVntId)) {
        seenCurNode = true;
        continue;
      }
      if (NodeType.CLIENT_WAREHOUSE.equals(node.getNodeType())) {
        if (seenCurNode) {
          if (prevCwhIds.contains(node.getNodeId())) {
            return true;
          }
        } else {
          prevCwhIds.add(node.getNodeId());
        }
      }
    }
    return false;
  }
}
