/*
 * Applies pilot duty and activity actions to a duty; they come from the pilot app, from system
 * triggers or from IVR calls. Each entry point gets or builds a PilotActionRequestDTO and passes
 * it to the private updatePilotAction. That method loads the duty, runs a validator chosen for the
 * pilot, and dispatches on the action type to the duty or activity services. It then notifies
 * asynchronously for app, PSE and GPS sources and runs dutyPostAction for cashless events and
 * loading/unloading notifications. Before updating, the app path clamps future timestamps, may
 * hand coordinates to the tracker and stop, handles QR scans and checks the pilot's distance from
 * the node; afterwards it records a PilotAction history row.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.notification.LoadingUnloadingNotificationDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.converter.app.PilotActionConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyAcceptCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripMapResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripVyomOrderDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.FuelPumpService;
import com.dortavik.prime.tracking.pilot.common.service.IndentService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.PseActionLogService;
import com.dortavik.prime.tracking.pilot.common.service.TrackerService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDutyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseAccountablePilotService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class DutyActionServiceImpl implements DutyActionService {

  private static final Logger log = LoggerFactory.getLogger(DutyActionServiceImpl.class);

  @Autowired private ActivityService activityService;

  @Autowired private DutyService dutyService;

  /**
   * Injected lazily, so Spring hands in a proxy and resolves the real bean on the first call to
   * notify rather than while building this service.
   */
  @Lazy @Autowired private AsyncLazyService asyncLazyService;

  @Autowired private PilotAppSessionService appSessionService;

  @Autowired private PilotActionService pilotActionService;

  @Autowired private UserService userService;

  @Autowired private PilotAppDutyService pilotAppDutyService;

  @Autowired private ActivityPlanService activityPlanService;

  @Autowired private PilotTripService pilotTripService;

  @Autowired PilotAppLocationService pilotAppLocationService;

  @Autowired VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired ClientWarehouseService clientWarehouseService;

  @Autowired PrimePropertyService primePropertyService;

  @Autowired FuelPumpService fuelPumpService;

  @Autowired DriverErpService driverErpService;

  @Autowired ExpenseManagementService expenseManagementService;

  @Autowired PseActionLogService pseActionLogService;

  @Autowired private ChronosService chronosService;

  @Autowired private PilotAppGeneralService pilotAppGeneralService;

  @Autowired private ExpenseAccountablePilotService expenseAccountablePilotService;

  @Autowired private PilotAppNotificationService pilotAppNotificationService;

  @Autowired private IndentService indentService;

  @Autowired private ActivityExtendedService activityExtendedService;

  @Autowired private PilotPoolCacheService pilotPoolCacheService;

  @Autowired private TrackerService trackerService;

  /**
   * Supplies the ActionValidationService used for a given pilot; updatePilotAction asks it for a
   * validator on every action before any state changes.
   */
  @Autowired
  private ActionValidationServiceProcessorFactory actionValidationServiceProcessorFactory;

  @Override
  public PilotAppDutyDTO updatePilotActionFromApp(
      Long dutyId, PilotActionRequestDTO actionDto, Integer appBuildNumber)
      throws InvalidActionException, InvalidAccessTokenException {
    // Runs first so that every later step, including the tracker hand-off, the QR scan and the
    // stored history, sees the clamped timestamp.
    validateTimeStamp(actionDto);
    User pilot = appSessionService.getSessionPilot();
    // Only activity start and end actions that carry both coordinates are forwarded to the
    // tracker; all other actions skip this block and the property check below.
    if (actionDto.getLatitude() != null
        && actionDto.getLongitude() != null
        && (PilotDutyActionType.ACTIVITY_START.equals(actionDto.getActionType())
            || PilotDutyActionType.ACTIVITY_END.equals(actionDto.getActionType()))) {
      trackerService.sendLatLongDetailsToTrackerForManualAction(pilot.getId(), actionDto);
      // The property defaults to TRUE when unset. When it is FALSE, the request ends here with an
      // empty PilotAppDutyDTO, skipping scan handling, location checks, the duty update and the
      // history save.
      Boolean manualActionsGetsProcessed =
          primePropertyService.getValueOrDefault(
              PrimePropertyName.PROCESS_PILOT_MANUAL_ACTIONS_DIRECTLY_IN_PILOT_TRACKING,
              Boolean.TRUE,
              Boolean.class);
      if (manualActionsGetsProcessed.equals(Boolean.FALSE)) {
        return new PilotAppDutyDTO();
      }
    }
    // A scan string is processed whatever the action type, and before location validation, so a
    // scan is handled even if the location check below then throws.
    if (null != actionDto.getScanString()) {
      pilotActionService.qrCodeScanAction(
          pilot, actionDto.getScanString(), actionDto.getTimestamp());
    }
    log.info("Validating pilot action based on location:{}", actionDto);
    // Throws InvalidActionException when the pilot is too far from the node, which aborts the
    // request before the duty is touched.
    validateActionLocation(actionDto);
    // The session pilot is passed in, so updatePilotAction does not look the pilot up again;
    // hardUpdate is false for app actions.
    PilotDuty duty =
        updatePilotAction(pilot, dutyId, actionDto, HistoryTriggerSource.PILOT_APP, false);

    // The response is the pilot's current top duty, which may differ from the duty that was just
    // updated.
    PilotAppDutyDTO dutyDTO = pilotAppDutyService.getTopDuty(duty, appBuildNumber);

    // A missing duty makes updatePilotAction return null; the top-duty DTO is returned without
    // saving history or creating trips.
    if (null == duty) {
      return dutyDTO;
    }
    // A mismatch is only logged; the request still succeeds and returns the other duty.
    if (!dutyDTO.getId().equals(duty.getId())) {
      log.error("Duty {} being updated is not the latest duty {}", duty, dutyDTO);
    }

    log.info("After getting duty !! {} ", dutyId);

    // save is called on this, so Spring's proxy is bypassed and it runs on the calling thread
    // despite its @Async annotation.
    save(pilot.getId(), actionDto, duty, HistoryTriggerSource.PILOT_APP);

    // For ACTIVITY_END a pilot trip is created unless the first activity of the returned duty
    // waits at a client warehouse. For example, an empty activity list leaves showPerformance
    // true, so the trip is created. The extended-update event is created in either case.
    if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
      boolean showPerformance = true;
      if (!CollectionUtils.isEmpty(dutyDTO.getActivities())
          && dutyDTO.getActivities().get(0).isWaitAtCwh()) {
        showPerformance = false;
      }
      if (showPerformance) {
        pilotTripService.createPilotTripForActivityId(actionDto.getActivityId());
      }
      activityExtendedService.createActivityExtendUpdateEvent(actionDto.getActivityId());
    }
    return dutyDTO;
  }

  /**
   * Replaces a timestamp later than the server clock with the current time; a client clock two
   * minutes fast yields server now. Assumes the DTO has a non-null timestamp.
   */
  private void validateTimeStamp(PilotActionRequestDTO actionDto) {
    if (actionDto.getTimestamp().isAfter(DateTime.now())) actionDto.setTimestamp(DateTime.now());
  }

  /**
   * Used by system and PSE callers. Any exception rolls back the transaction. No location
   * validation and no PilotAction history are done here; a PSE action log is written instead.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public PilotDuty updatePilotActionFromSystem(
      Long dutyId,
      Long activityId,
      Long vehicleNodeTrackingId,
      PilotDutyActionType actionType,
      DateTime timestamp,
      HistoryTriggerSource triggerSource,
      Long nodeId,
      NodeType nodeType,
      boolean hardUpdate,
      Long userId,
      String locationCode,
      String reason)
      throws InvalidActionException {
    // When nodeId or nodeType is missing, getActionDto tries to fill the node from the activity
    // plan for this activity and tracking id.
    PilotActionRequestDTO actionDto =
        getActionDto(activityId, vehicleNodeTrackingId, actionType, timestamp, nodeId, nodeType);
    log.info("[SYSTEM][UPDATE DUTY] action dto: {}", actionDto);
    // Here the pilot trip and extended-update event are created before the duty update, unlike the
    // app path, which creates them after a successful update.
    if (actionType == PilotDutyActionType.ACTIVITY_END) {
      pilotTripService.createPilotTripForActivityId(actionDto.getActivityId());
      activityExtendedService.createActivityExtendUpdateEvent(actionDto.getActivityId());
    }
    // A null pilot makes updatePilotAction load the pilot from the duty's pilot id.
    PilotDuty duty = updatePilotAction(null, dutyId, actionDto, triggerSource, hardUpdate);
    // Records who triggered the action, where, when and why, using the caller's original arguments
    // rather than the DTO.
    pseActionLogService.addPseActionLog(
        userId, dutyId, activityId, actionType, locationCode, timestamp, reason);

    return duty;
  }

  /**
   * Treats an IVR call as the pilot accepting the duty now, at the duty's reporting node.
   */
  @Override
  public PilotDuty updatePilotActionFromIvr(User pilot, PilotDuty pilotDuty)
      throws InvalidActionException {
    log.info("making actionDto");
    PilotActionRequestDTO actionDto =
        getActionDto(
            null,
            null,
            PilotDutyActionType.DUTY_ACCEPT,
            DateTime.now(),
            pilotDuty.getReportingNodeId(),
            pilotDuty.getReportingNodeType());
    log.info("[IVR] [UPDATE DUTY] action dto : {}", actionDto);
    // The update runs with PILOT_APP as its source, so the asynchronous notify fires. The history
    // row below is tagged IVRS_CALL instead.
    PilotDuty duty =
        updatePilotAction(pilot, pilotDuty.getId(), actionDto, HistoryTriggerSource.PILOT_APP, false);
    log.info("YAY! UPDATED!");
    save(pilot.getId(), actionDto, duty, HistoryTriggerSource.IVRS_CALL);
    return duty;
  }

  /**
   * Shared core of all entry points. It loads the duty, validates, applies the action through the
   * service matching its type, notifies, and runs post-action hooks. It returns the duty as
   * returned by the modifying service, or null when the duty id is unknown.
   */
  private PilotDuty updatePilotAction(
      User pilot,
      Long dutyId,
      PilotActionRequestDTO actionDto,
      HistoryTriggerSource historyTriggerSource,
      boolean hardUpdate)
      throws InvalidActionException {
    PilotDutyActionType actionType = actionDto.getActionType();
    PilotDuty duty = dutyService.findOne(dutyId);
    if (null == duty) {
      return null;
    }
    if (null == pilot) pilot = userService.findById(duty.getPilotId());
    // The validator throws InvalidActionException to reject an action, which stops all the steps
    // below.
    ActionValidationService processorFactory = actionValidationServiceProcessorFactory.getProcessorFactory(pilot);
    processorFactory.validatePilotActivityAction(actionType, pilot, duty, actionDto);

    // Both plain and scan-based activity starts must pass the payment-hold check and trigger the
    // date-of-joining check before the activity changes.
    if (PilotDutyActionType.ACTIVITY_START.equals(actionType)
        || PilotDutyActionType.ACTIVITY_START_SCAN.equals(actionType)) {
      checkClientPaymentBlocker(actionDto.getVehicleNodeTrackingId());
      checkAndUpdateDOJ(pilot);
    }

    // DUTY_EXPENSE_SUMMARY below also goes through modifyDutyStatus. Any action type not listed in
    // these branches leaves the duty unchanged, but still reaches the notify and post-action
    // steps.
    if (actionType == PilotDutyActionType.DUTY_ACCEPT
        || actionType == PilotDutyActionType.DUTY_START
        || actionType == PilotDutyActionType.DUTY_END) {
      log.info("Modifying duty status {} for duty {}", actionType, dutyId);
      duty = dutyService.modifyDutyStatus(pilot, duty, actionDto, hardUpdate);
    } else if (actionType == PilotDutyActionType.ACTIVITY_START
        || actionType == PilotDutyActionType.ACTIVITY_END
        || actionType == PilotDutyActionType.ACTIVITY_PLAN_REACHED
        || actionType == PilotDutyActionType.ACTIVITY_PLAN_LEFT) {
      log.info("Modifying pilot activity {} : {}", actionType, actionDto);
      duty = activityService.modifyPilotActivity(pilot, duty, historyTriggerSource, actionDto, hardUpdate);
    } else if (actionType == PilotDutyActionType.SWAP_PILOT
        || actionType == PilotDutyActionType.ACTIVITY_START_SCAN) {
      duty = activityService.otherPilotActions(pilot, duty, historyTriggerSource, actionDto);

    } else if (actionType == PilotDutyActionType.DUTY_EXPENSE_SUMMARY) {
      log.info("Modifying duty expense status {} for duty {}", actionType, dutyId);
      duty = dutyService.modifyDutyStatus(pilot, duty, actionDto, hardUpdate);
    }
    // Only app, PSE and app-GPS sources notify; other trigger sources skip it.
    if (historyTriggerSource == HistoryTriggerSource.PILOT_APP
        || historyTriggerSource == HistoryTriggerSource.PSE
        || historyTriggerSource == HistoryTriggerSource.PILOT_APP_GPS) {
      asyncLazyService.notify(duty, actionDto.getActivityId(), actionType, 1, historyTriggerSource);
    }
    // Runs after the state change, so the post-action hooks see the updated duty and activity
    // status.
    dutyPostAction(actionDto, duty);
    return duty;
  }

  /**
   * Verify if payment lock present on the next line haul trip of the vehicle node tracking.
   */
  private void checkClientPaymentBlocker(Long vehicleNodeTrackingId)
      throws InvalidActionException {
    // No next line haul trip for this tracking id means there is nothing to check, and the start
    // is allowed.
    Long lhtId = vehicleTrackingTriggerService.getNextTripForPrePlacementVnt(vehicleNodeTrackingId);
    if (null != lhtId) {
      LineHaulTripMapResponseDto lineHaulTripMapResponseDto =
          indentService.getLineHaulTripInfoMap(Collections.singletonList(lhtId));
      // Missing or incomplete trip data is treated as not blocked, so the start goes ahead.
      if (null == lineHaulTripMapResponseDto
          || CollectionUtils.isEmpty(lineHaulTripMapResponseDto.getLineHaulTripVyomOrderDtoMap())
          || !lineHaulTripMapResponseDto.getLineHaulTripVyomOrderDtoMap().containsKey(lhtId)) {
        return;
      }
      LineHaulTripVyomOrderDto lineHaulTripVyomOrderDto =
          lineHaulTripMapResponseDto.getLineHaulTripVyomOrderDtoMap().get(lhtId);
      // A trip whose placement is on hold rejects the activity start with
      // INVALID_ACTION_LHT_TRIP_BLOCKED.
      if (lineHaulTripVyomOrderDto.isPlacementOnHold()) {
        log.info("Payment has not confirmed so putting blocker");
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_LHT_TRIP_BLOCKED);
      }
    }
  }

  /**
   * Publishes a duty-accept cashless event whose amount is the round-trip amount the expense
   * service computes for this duty.
   */
  private void publishEventToCashBook(PilotDuty duty) {

    DutyAcceptCashlessEvent d =
        DutyAcceptCashlessEvent.builder()
            .dutyId(duty.getId())
            .pilotId(duty.getPilotId())
            .amount(expenseManagementService.getRoundTripRequiredAmount(duty.getId()))
            .build();
    log.info(
        " Duty Accept: on duty accept, publishing event to the cashbook[] : duty {} , DutyAcceptCashlessEvent {}",
        duty,
        d);
    expenseManagementService.publishEvent(d);
  }

  /**
   * Sets the pilot's date of joining to now while the pilot has no completed activity. It
   * therefore runs on every activity start until the first activity completes, and each such start
   * overwrites the date.
   */
  private void checkAndUpdateDOJ(User pilot) {
    List<PilotActivity> completedActivitiesByPilot =
        activityService.getActivityByPilotIdAndStatus(pilot.getId(), ActivityStatus.COMPLETED);
    if (CollectionUtils.isEmpty(completedActivitiesByPilot)) {
      driverErpService.setDateOfJoining(pilot.getEmpCode(), DateTime.now().getMillis());
    }
  }

  /**
   * Converts the action into a PilotAction history row; when the converter returns null, nothing
   * is stored.
   */
  @Async
  void save(
      Long userId,
      PilotActionRequestDTO dto,
      PilotDuty duty,
      HistoryTriggerSource triggerSource) {
    PilotAction action = PilotActionConverter.convertFrom(userId, duty.getId(), dto, triggerSource);
    if (null != action) pilotActionService.save(action);
  }

  /**
   * An explicit nodeId and nodeType take precedence. Otherwise the node comes from the activity
   * plan, which needs both activityId and vehicleNodeTrackingId. If neither works the node stays
   * null, and validateActionLocation then skips all checks.
   */
  @Override
  public PilotActionRequestDTO getActionDto(
      Long activityId,
      Long vehicleNodeTrackingId,
      PilotDutyActionType actionType,
      DateTime timestamp,
      Long nodeId,
      NodeType nodeType) {
    PilotActionRequestDTO dto = new PilotActionRequestDTO();
    dto.setActivityId(activityId);
    dto.setVehicleNodeTrackingId(vehicleNodeTrackingId);
    dto.setActionType(actionType);
    dto.setTimestamp(timestamp);
    if (null != nodeId && null != nodeType) {
      dto.setNodeId(nodeId);
      dto.setNodeType(nodeType);
    } else if (null != vehicleNodeTrackingId && null != activityId) {
      PilotActivityPlan activityPlan =
          activityPlanService.getActivityPlanByActivityIdAndTrackingId(
              activityId, vehicleNodeTrackingId);
      if (null != activityPlan) {
        dto.setNodeId(activityPlan.getNodeId());
        dto.setNodeType(activityPlan.getNodeType());
      }
    }
    return dto;
  }

  /**
   * Returns true, allowing the action, whenever the check cannot be made: missing coordinates or
   * node, a non-positive latitude or longitude, a warehouse without coordinates, or one whose
   * location accuracy is not PERFECT. Distance is in kilometres; with radius 3 and a distance of
   * 3.4 km it returns false.
   */
  private boolean isPilotNearCWH(
      Double pilotLatitude, Double pilotLongitude, Long nodeId, double permissibleRadius) {
    if (null == pilotLatitude || null == pilotLongitude || null == nodeId) {
      return true;
    }
    // A zero or negative latitude or longitude counts as no usable fix and skips the distance
    // check.
    if (!(pilotLatitude > 0.0 && pilotLongitude > 0.0)) {
      return true;
    }
    ClientWarehouse cwh = clientWarehouseService.getById(nodeId);
    if (null != cwh
        && null != cwh.getLatitude()
        && null != cwh.getLongitude()
        && cwh.getLocationAccuracyNew() == ClientWareHouseLocationAccuracy.PERFECT) {
      double distanceWithNode =
          HaversineDistance.distanceInKilometers(
              cwh.getLatitude(), cwh.getLongitude(), pilotLatitude, pilotLongitude);
      log.info(
          "isLocationNearCWH distanceInKms {}, Pilot location: {} {}, CWH Location: {} {}",
          distanceWithNode,
          pilotLatitude,
          pilotLongitude,
          cwh.getLatitude(),
          cwh.getLongitude());
      if (distanceWithNode > permissibleRadius) {
        return false;
      }
    }
    return true;
  }

  /**
   * Works like isPilotNearCWH, but any fuel pump with coordinates is checked, whatever the
   * accuracy of its location. With the default radius of 0.3 km, a distance of 0.45 km returns
   * false.
   */
  private boolean isPilotNearFP(
      Double pilotLatitude, Double pilotLongitude, Long nodeId, double permissibleRadius) {
    if (null == pilotLatitude || null == pilotLongitude || null == nodeId) {
      return true;
    }
    if (!(pilotLatitude > 0.0 && pilotLongitude > 0.0)) {
      return true;
    }
    FuelPump fp = fuelPumpService.getFuelPump(nodeId);
    if (null != fp && null != fp.getLatitude() && null != fp.getLongitude()) {
      double distanceWithNode =
          HaversineDistance.distanceInKilometers(
              fp.getLatitude(), fp.getLongitude(), pilotLatitude, pilotLongitude);
      log.info(
          "isLocationNearFP distanceInKms {}, Pilot location: {} {}, FP: {} {}",
          distanceWithNode,
          pilotLatitude,
          pilotLongitude,
          fp.getLatitude(),
          fp.getLongitude());
      if (distanceWithNode > permissibleRadius) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void dutyPostAction(PilotActionRequestDTO actionRequestDTO, PilotDuty duty) {
    // Does nothing unless the request, its action type and the duty are all present; action types
    // other than DUTY_ACCEPT and ACTIVITY_START fall to default.
    if (actionRequestDTO != null && actionRequestDTO.getActionType() != null && duty != null) {
      User pilot = userService.findById(duty.getPilotId());
      switch (actionRequestDTO.getActionType()) {
        case DUTY_ACCEPT:
          // Cashless is decided per pilot and the pilot's current hub, so the same action may
          // publish for one pilot and not for another.
          if (pilotAppGeneralService.isFeatureEnabled(
              PilotAppFeatureDto.builder()
                  .pilotId(pilot.getId())
                  .hubCode(pilot.getCurrentLocation())
                  .build(),
              PrimePropertyName.CASHLESS)) {
            log.info(
                "Publishing accpet event for pilot : {}, dutyId : {} -> cashless enabled!",
                pilot.getId(),
                duty.getId());
            publishEventToCashBook(duty);

          } else {
            log.info(
                "Not Publishing accpet event for pilot : {}, dutyId : {} -> cashless disabled!",
                pilot.getId(),
                duty.getId());
          }
          break;
          case ACTIVITY_START:
            PilotActivity activity = activityService.getById(actionRequestDTO.getActivityId());
            // Cashless handling on start applies only to activities that are not dry runs and are
            // now IN_PROGRESS.
            if (activity != null
                && !ActivityType.DRY_RUN.equals(activity.getActivityType())
                && ActivityStatus.IN_PROGRESS.equals(activity.getActivityStatus())) {
            if (pilotAppGeneralService.isFeatureEnabled(
                PilotAppFeatureDto.builder()
                    .pilotId(pilot.getId())
                    .hubCode(pilot.getCurrentLocation())
                    .build(),
                PrimePropertyName.CASHLESS)) {
              // The plan with node sequence 0, the activity's first stop, supplies the vehicle
              // node tracking id that both cashless calls need.
              Optional<PilotActivityPlan> plan =
                  activityPlanService.findAllActivePlanByPilotActivityId(activity.getId()).stream()
                      .filter(x -> x.getNodeSequence() == 0)
                      .findFirst();
              if (plan.isPresent()) {
                // The allocation change is handled before the activity-start event is published to
                // the cash book.
                expenseAccountablePilotService.handleAllocationChangeEvent(
                    plan.get().getVehicleNodeTrackingId());
                log.info(
                    "Publishing activity start event for pilot : {}, activityId : {} -> cashless enabled!",
                    pilot.getId(),
                    activity.getId());
                activityService.publishEventToCashBook(
                    activity, plan.get().getVehicleNodeTrackingId());
              } else {
                log.info(
                    "Not Publishing activity start event for pilot : {}, activityId : {} -> plan is empty!!",
                    pilot.getId(),
                    activity.getId());
              }
            } else {
              log.info(
                  "Not Publishing activity start event for pilot : {}, activityId : {} -> cashless disabled!",
                  pilot.getId(),
                  activity.getId());
            }
          }
          // The loading/unloading notification is considered for any loaded activity, whatever its
          // type, status or cashless setting.
          if (activity != null) {
            handleLoadingUnloadingNotification(actionRequestDTO, activity);
          } else {
            log.info(
                "getting activityId as null so not sending loadingAndUnloading sms to pilot {}",
                pilot.getId());
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * Sends a notification only when the activity ends at a client warehouse, its last plan stop is
   * a client warehouse with a tracking id, the warehouse type is known, and the expense service
   * reports a loading/unloading charge. The tracking id in the message is taken from the request,
   * not from the last plan stop.
   */
  private void handleLoadingUnloadingNotification(
      PilotActionRequestDTO actionRequestDTO, PilotActivity activity) {
    Long endVntId = getNextVntFromPilotActivity(activity);

    if (null != activity.getEndNodeType()
        && null != activity.getEndNodeId()
        && null != endVntId
        && NodeType.CLIENT_WAREHOUSE.equals(activity.getEndNodeType())) {
      // The warehouse may be inactive or missing, in which case the notification goes out with a
      // null name.
      ClientWarehouse cwh = clientWarehouseService.getByIdAndIsActiveIsTrue(activity.getEndNodeId());

      ClientWarehouseType cwhType = pilotAppGeneralService.getClientWarehouseType(endVntId);
      if (null != cwhType
          && expenseManagementService.checkForLoadingAndUnloadingCharge(
              endVntId, activity.getEndNodeId(), cwhType)) {
        LoadingUnloadingNotificationDto loadingUnloadingNotificationDto =
            LoadingUnloadingNotificationDto.builder()
                .clientWarehouseType(cwhType)
                .cwhName((null == cwh ? null : cwh.getDisplayName()))
                .pilotId(activity.getPilotId())
                .vehicleNodeTrackingId(actionRequestDTO.getVehicleNodeTrackingId())
                .vehicleNumber(activity.getVehicleNumber())
                .build();
        pilotAppNotificationService.sendLoadingUnloadingNotification(loadingUnloadingNotificationDto);
      }
    }
  }

  /**
   * Uses the plan with the highest sequence for the activity. Its tracking id is returned only
   * when that stop is a client warehouse; otherwise the result is null.
   */
  private Long getNextVntFromPilotActivity(PilotActivity activity) {
    PilotActivityPlan maxSequencePlanForActivityId =
            activityPlanService.getMaxSequencePlanForActivityId(activity.getId());
    Long nextVntId = null;
    if (null != maxSequencePlanForActivityId
            && null != maxSequencePlanForActivityId.getVehicleNodeTrackingId()
            && NodeType.CLIENT_WAREHOUSE.equals(maxSequencePlanForActivityId.getNodeType())) {
      nextVntId = maxSequencePlanForActivityId.getVehicleNodeTrackingId();
      return nextVntId;
    }
    return nextVntId;
  }

  /**
   * Returns true or throws. With no node type, or with the property off (default false), it passes
   * at once. Otherwise a pitstop node with DUTY_START, ACTIVITY_START, ACTIVITY_END, PLAN_REACHED
   * or PLAN_LEFT must be near the pitstop (0.6 passed to Chronos), or
   * INVALID_ACTION_LOCATION_INVALID is thrown. Client warehouse and fuel pump nodes get their own
   * radius checks.
   */
  @Override
  public boolean validateActionLocation(PilotActionRequestDTO dto) throws InvalidActionException {
    if (null == dto.getNodeType()) {
      return true;
    }
    boolean validationEnabled =
        primePropertyService.getBoolean(
            PrimePropertyName.VALIDATE_LOCATION_FOR_PILOT_APP_ACTION, false);
    if (!validationEnabled) {
      log.warn("Location validation for pilot app action is not enabled");
      return true;
    }
    if (!(dto.getActionType().equals(PilotDutyActionType.DUTY_START)
            || dto.getActionType().equals(PilotDutyActionType.ACTIVITY_END)
            || dto.getActionType().equals(PilotDutyActionType.ACTIVITY_PLAN_REACHED)
            || dto.getActionType().equals(PilotDutyActionType.ACTIVITY_PLAN_LEFT)
            || dto.getActionType().equals(PilotDutyActionType.ACTIVITY_START))
        || !dto.getNodeType().equals(NodeType.PITSTOP)
        || chronosService.isLocationNearPitstop(
            dto.getLatitude(), dto.getLongitude(), dto.getNodeId(), dto.getNodeType(), 0.6)) {
      // Client warehouse checks cover the four activity actions but not DUTY_START. The radius is
      // in kilometres and defaults to 3.
      if (dto.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
        switch (dto.getActionType()) {
          case ACTIVITY_START:
          case ACTIVITY_END:
          case ACTIVITY_PLAN_REACHED:
          case ACTIVITY_PLAN_LEFT:
            Integer defaultRadius =
                primePropertyService.getValueOrDefault(
                    PrimePropertyName.PILOT_APP_CWH_ACTION_RADIUS, 3, Integer.class);
            if (!isPilotNearCWH(dto.getLatitude(), dto.getLongitude(), dto.getNodeId(), defaultRadius)) {
              throw new InvalidActionException(
                  ErrorCode.INVALID_ACTION_LOCATION_AWAY_FROM_CWH);
            }
            break;
          default:
            break;
        }
      } else if (dto.getNodeType().equals(NodeType.FUEL_PUMP)) {
        switch (dto.getActionType()) {
          case ACTIVITY_PLAN_REACHED:
          case ACTIVITY_PLAN_LEFT:
            Double defaultRadius =
                primePropertyService.getValueOrDefault(
                    PrimePropertyName.PILOT_APP_FUEL_PUMP_ACTION_RADIUS, 0.3, Double.class);
            if (!isPilotNearFP(dto.getLatitude(), dto.getLongitude(), dto.getNodeId(), defaultRadius)) {
              throw new InvalidActionException(
                  ErrorCode.INVALID_ACTION_LOCATION_AWAY_FROM_FUEL_PUMP);
            }
            break;
          default:
            break;
        }
      }
      // Reached by every action that passed, including pitstop actions that are near, non-pitstop
      // actions and action types that are never checked.
      return true;
    }
    throw new InvalidActionException(ErrorCode.INVALID_ACTION_LOCATION_INVALID);
  }
}
