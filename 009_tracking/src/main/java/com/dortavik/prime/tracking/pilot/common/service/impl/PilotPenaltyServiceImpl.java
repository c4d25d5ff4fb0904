/*
 * Creates, reads and summarises pilot penalties, and turns scheduled duty events and waiting-time
 * checks into penalties, calls and app notifications. New penalties are saved through the private
 * seven-argument addPenalty. The three-argument overload also looks up the amount from the penalty
 * description and refreshes the pilot pool cache. Penalty paths read the pool cache for pilot
 * state, home node and onboarding type, and refresh it after writing. Only pilots whose onboarding
 * type is not marked temp get notifications and leave changes. Read paths map active penalties to
 * app DTOs, sum them by category, or use the newest penalty to push back a pilot's next available
 * time.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPenaltyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPenaltySummaryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotPenaltyNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.NodeTrackingOverrideType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PenaltyDesc;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotPenaltyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotTripRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTrackingLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.app.PenaltyDescriptionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotAcceptedEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotReportedEvent;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPenaltyServiceImpl implements PilotPenaltyService {

  private static final Logger log = LoggerFactory.getLogger(PilotPenaltyServiceImpl.class);

  /**
   * Places the warning calls made when a pitstop or post-report wait runs past its warning
   * interval.
   */
  @Autowired IvrService ivrService;

  /**
   * Supplies the logged-in pilot, whose trips in the current month drive getPilotPenalties.
   */
  @Autowired PilotAppSessionService pilotSessionService;

  @Autowired PilotTripRepository pilotTripRepository;

  /**
   * Used by the summary and by getPilotPenalties for duty-based lookups; every other read and each
   * save goes through pilotPenaltyRepository.
   */
  @Autowired PilotPenaltyRepository penaltyRepository;

  /**
   * Maps a penalty type to its configured description; when none is found, the callers here fall
   * back to an amount of zero.
   */
  @Autowired PenaltyDescriptionService penaltyDescriptionService;

  /**
   * Injected with the same type as penaltyRepository; saves and the trip, duty, activity and
   * time-range queries use this field.
   */
  @Autowired PilotPenaltyRepository pilotPenaltyRepository;

  @Autowired ActivityService activityService;

  @Autowired DutyService dutyService;

  @Autowired @Lazy AsyncLazyService asyncLazyService;

  @Autowired PilotRestService pilotRestService;

  /**
   * Holds each pilot's cached state, current node, home node, next available time and onboarding
   * type; penalty paths read it and refresh it after saving.
   */
  @Autowired PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  CommandExecutor commandExecutor;

  @Autowired private VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired private PilotTrackingLeaveService pilotTrackingLeaveService;

  @Autowired private PayoutEventGenerator payoutEventGenerator;

  @Override
  public PilotAppPenaltySummaryDTO getPilotPenaltySummary(List<Long> pilotDutyIds) throws InvalidAccessTokenException {

    // Only three categories are filled; active penalties of any other type are fetched but left
    // out of every total.
    PilotAppPenaltySummaryDTO summaryDTO = new PilotAppPenaltySummaryDTO();
    List<PilotPenalty> penalties = penaltyRepository.findByPilotDutyIdInAndIsActiveIsTrue(pilotDutyIds);

    Double totalPenalty = 0D;
    Double lateReporting = 0D;
    Double missedTrips = 0D;
    Double lostAssets = 0D;

    // A null amount counts as zero, so a NOT_CONFIRMED penalty saved without an amount adds
    // nothing. Example: LATE_REPORTED 100, NOT_CONFIRMED 50 and ASSET_JACK_MISSING 30 give 100, 50
    // and 30 per category.
    for (PilotPenalty penalty : penalties) {
      if (penalty.getType() == PenaltyType.LATE_REPORTED) {
        lateReporting += penalty.getAmount() != null ? penalty.getAmount().doubleValue() : 0.0D;
      } else if (penalty.getType() == PenaltyType.NOT_CONFIRMED) {
        missedTrips += penalty.getAmount() != null ? penalty.getAmount().doubleValue() : 0.0D;
      } else if (penalty.getType() == PenaltyType.ASSET_JACK_MISSING
          || penalty.getType() == PenaltyType.ASSET_STEPNEY_MISSING) {
        lostAssets += penalty.getAmount() != null ? penalty.getAmount().doubleValue() : 0.0D;
      }
    }
    // The total is the sum of the three categories, so in the example above it is 180 and any
    // other type never adds to it.
    totalPenalty = lateReporting + missedTrips + lostAssets;

    summaryDTO.setTotalPenalty(totalPenalty);
    summaryDTO.setLateReporting(lateReporting);
    summaryDTO.setMissedTrips(missedTrips);
    summaryDTO.setLostAssets(lostAssets);

    return summaryDTO;
  }

  @Override
  public List<PilotAppPenaltyDTO> getPilotPenalties() throws InvalidAccessTokenException {

    // The window runs from the first day of the current month up to now, taken from the session
    // pilot's own trips.
    User user = pilotSessionService.getSessionPilot();
    List<PilotTrip> pilotTrips =
        pilotTripRepository.findTripsForPilotInDates(
            user.getId(),
            new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
            new DateTime().getMillis());
    // Penalties are then matched by duty id, so a penalty on any duty reached by those trips is
    // returned, whatever trip it names.
    List<Long> pilotDutyIds = pilotTrips.stream().map(PilotTrip::getPilotDutyId).collect(Collectors.toList());
    List<PilotPenalty> penalties = penaltyRepository.findByPilotDutyIdInAndIsActiveIsTrue(pilotDutyIds);
    List<PilotAppPenaltyDTO> penaltyDTOs = new ArrayList<>();

    // An empty result returns the fresh empty list rather than null, so callers can iterate
    // without a check.
    if (CollectionUtils.isEmpty(penalties)) {
      return penaltyDTOs;
    }

    for (PilotPenalty penalty : penalties) {
      PilotAppPenaltyDTO dto = convert(penalty);
      if (dto != null) {
        penaltyDTOs.add(dto);
      }
    }
    return penaltyDTOs;
  }

  @Override
  public List<PilotAppPenaltyDTO> getPenaltiesByTripId(Long tripId) {

    // Only active penalties on this exact trip id are mapped; penalties saved with a null trip id
    // never match.
    List<PilotPenalty> penalties = pilotPenaltyRepository.findByPilotTripIdAndIsActiveIsTrue(tripId);
    List<PilotAppPenaltyDTO> penaltyDTOs = new ArrayList<>();

    if (CollectionUtils.isEmpty(penalties)) {
      return penaltyDTOs;
    }

    for (PilotPenalty penalty : penalties) {
      PilotAppPenaltyDTO dto = convert(penalty);
      if (dto != null) {
        penaltyDTOs.add(dto);
      }
    }
    return penaltyDTOs;
  }

  @Override
  public List<PilotAppPenaltyDTO> getPenaltiesByDutyId(Long dutyId) {

    // Matches active penalties by duty, including those saved without a trip or activity id, such
    // as NOT_CONFIRMED and NOT_REPORTED.
    List<PilotPenalty> penalties = pilotPenaltyRepository.findByPilotDutyIdAndIsActiveIsTrue(dutyId);
    List<PilotAppPenaltyDTO> penaltyDTOs = new ArrayList<>();

    if (CollectionUtils.isEmpty(penalties)) {
      return penaltyDTOs;
    }

    for (PilotPenalty penalty : penalties) {
      PilotAppPenaltyDTO dto = convert(penalty);
      if (dto != null) {
        penaltyDTOs.add(dto);
      }
    }
    return penaltyDTOs;
  }

  /**
   * Copies only the fields the app shows; the activity id, creator and active flag are dropped. A
   * null input gives null, which the list methods skip.
   */
  private PilotAppPenaltyDTO convert(PilotPenalty penalty) {
    if (penalty == null) {
      return null;
    }
    PilotAppPenaltyDTO penaltyDTO = new PilotAppPenaltyDTO();
    penaltyDTO.setId(penalty.getId());
    penaltyDTO.setPilotId(penalty.getPilotId());
    penaltyDTO.setPilotDutyId(penalty.getPilotDutyId());
    penaltyDTO.setPilotTripId(penalty.getPilotTripId());
    penaltyDTO.setAmount(penalty.getAmount());
    penaltyDTO.setType(penalty.getType());
    penaltyDTO.setCreatedAt(penalty.getCreatedTimestamp());

    return penaltyDTO;
  }

  /**
   * Amount comes from the penalty description, or zero if there is none. The pool cache is
   * refreshed after the save, which the seven-argument overload does not do.
   */
  private void addPenalty(Long pilotId, Long pilotDutyId, PenaltyType penaltyType) {
    PenaltyDesc penaltyDesc = penaltyDescriptionService.getPenaltyDescriptionFromType(penaltyType);
    log.info("applying penalty with description: {}", penaltyDesc != null ? penaltyDesc.toString() : "");
    Double amount = penaltyDesc != null ? penaltyDesc.getAmount().doubleValue() : 0D;
    addPenalty(pilotId, pilotDutyId, null, null, penaltyType, amount, Constants.SYSTEM_USER);
    pilotPoolCacheService.update(pilotId);
  }

  /**
   * Builds and saves a new active penalty, setting createdBy and lastUpdatedBy to the same user.
   * The saved entity is returned so callers can read its amount, as
   * processIndisciplinePenaltyOnActivityDelete does.
   */
  private PilotPenalty addPenalty(
      Long pilotId,
      Long pilotDutyId,
      Long pilotActivityId,
      Long tripId,
      PenaltyType penaltyType,
      Double amount,
      Long createdBy) {
    PilotPenalty pilotPenalty = new PilotPenalty();
    pilotPenalty.setPilotId(pilotId);
    pilotPenalty.setPilotDutyId(pilotDutyId);
    pilotPenalty.setPilotActivityId(pilotActivityId);
    pilotPenalty.setIsActive(true);
    pilotPenalty.setPilotTripId(tripId);
    pilotPenalty.setAmount(amount);
    pilotPenalty.setType(penaltyType);
    pilotPenalty.setCreatedBy(createdBy);
    pilotPenalty.setLastUpdatedBy(createdBy);
    save(pilotPenalty);
    log.info("applying penalty with description: {}", pilotPenalty);
    return pilotPenalty;
  }

  private void save(PilotPenalty pilotPenalty) {
    pilotPenaltyRepository.save(pilotPenalty);
  }

  @Override
  public void processLateReportedPenalty(PilotDuty pilotDuty) {
    // The penalty is saved and the cache refreshed first, so the cache read below already reflects
    // it.
    addPenalty(pilotDuty.getPilotId(), pilotDuty.getId(), PenaltyType.LATE_REPORTED);

    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotDuty.getPilotId(), true);
    // A cached entry without an onboarding type is rebuilt, because the temp check below
    // dereferences that type.
    if (Objects.isNull(pilotCacheObject.getOnBoardingType())) {
      pilotCacheObject = pilotPoolCacheService.update(pilotCacheObject.getPilotId());
    }

    // Pilots marked temp still get the penalty, but no notification is sent to them.
    if (!Boolean.TRUE.equals(pilotCacheObject.getOnBoardingType().isTemp())) {
      PilotDuty lastCompletedDuty = dutyService.getLastDutyByPilotIdAndStatusIn(
              pilotDuty.getPilotId(), PilotDutyState.COMPLETED);
      // Rest hours stay zero when the pilot has no completed duty. Otherwise they are the whole
      // hours from that duty's completion to the next availability computed after it.
      Long restHours = 0L;
      if (lastCompletedDuty != null) {
        DateTime natAfterDuty = pilotRestService.getNextAvailabilityTimeAfterDuty(lastCompletedDuty, new ArrayList<>());
        restHours = new Duration(lastCompletedDuty.getActualCompletionTimestamp(), natAfterDuty).getStandardHours();
      }
      PilotPenaltyNotificationDto pilotPenaltyNotificationDto =
              PilotPenaltyNotificationDto.builder()
                      .notificationType(PilotAppNotificationType.LATE_REPORTED_PENALTY)
                      .expectedReportTime(pilotDuty.getExpectedReportTimestamp())
                      .actualReportTime(pilotDuty.getActualReportTimestamp())
                      .lateByMins(
                              new Duration(
                                      pilotDuty.getExpectedReportTimestamp(), pilotDuty.getActualReportTimestamp())
                                      .getStandardMinutes())
                      .restHours(restHours)
                      .build();
      asyncLazyService.sendScheduledNotifications(
              pilotDuty.getPilotId(),
              new NotificationDetailsDto(pilotPenaltyNotificationDto),
              PilotAppNotificationType.LATE_REPORTED_PENALTY);
    }
  }

  @Override
  public List<PilotPenalty> getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenAndIsActiveIsTrue(
      Long startTime, Long endTime, PenaltyType penaltyType) {
    List<PilotPenalty> retval = new ArrayList<>();
    // A null bound or an end before the start returns an empty list without querying; equal bounds
    // are still queried.
    if (endTime == null || startTime == null || endTime < startTime) {
      return retval;
    }
    if (endTime != null && startTime != null) {
      // This repository query takes the type as its enum name string and the bounds as raw epoch
      // values, unlike the pilot-filtered variant below.
      retval =
          pilotPenaltyRepository.getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenAndIsActiveIsTrue(
              startTime, endTime, penaltyType.name());

      if (CollectionUtils.isEmpty(retval)) {
        return new ArrayList<>();
      }
      return retval;
    } else {
      return retval;
    }
  }

  @Override
  public List<PilotPenalty> getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenForPilots(
      Long startTime, Long endTime, PenaltyType penaltyType, List<Long> pilotIds) {
    // A null or empty pilot list falls back to the unfiltered query, so it returns penalties for
    // all pilots rather than none.
    if (CollectionUtils.isEmpty(pilotIds)) {
      return getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenAndIsActiveIsTrue(
          startTime, endTime, penaltyType);
    }
    List<PilotPenalty> retval = new ArrayList<>();
    if (endTime == null || startTime == null || endTime < startTime) {
      return retval;
    }
    if (endTime != null && startTime != null) {
      // Epoch-millisecond bounds are wrapped as DateTime for this query, which also filters on the
      // given pilot ids.
      retval =
          pilotPenaltyRepository
              .findByTypeAndCreatedTimestampBetweenAndPilotIdInAndIsActiveIsTrue(
                  penaltyType, new DateTime(startTime), new DateTime(endTime), pilotIds);
      if (CollectionUtils.isEmpty(retval)) {
        return new ArrayList<>();
      }
      return retval;
    } else {
      return retval;
    }
  }

  @Override
  public List<PilotPenalty> getByPilotIdAndPenaltyTypeInAndCreatedTimeBetween(
      DateTime startTime, DateTime endTime, List<PenaltyType> penaltyType, Long pilotId) {

    // Passes the bounds through without the null or order checks the other range methods make.
    return pilotPenaltyRepository
        .findByTypeInAndCreatedTimestampBetweenAndPilotIdAndIsActiveIsTrue(
            penaltyType, startTime, endTime, pilotId);
  }

  @Override
  public void applyPenaltiesForPilotIndisciplineOnActivityStart(PilotActivity pilotActivity) {
    // Only the newest active indiscipline penalty on this activity's duty is used as the start of
    // the period.
    PilotPenalty lastIndisciplinePenalty =
        pilotPenaltyRepository.findTopByPilotDutyIdAndTypeAndIsActiveIsTrueOrderByIdDesc(
            pilotActivity.getPilotDutyId(), PenaltyType.PILOT_INDISCIPLINE);
    if (lastIndisciplinePenalty == null) {
      return;
    }
    // If any activity of the duty started after that penalty, the period is taken as already
    // closed and nothing more is added.
    PilotActivity previousActivity =
        activityService.getActivityOfDutyStartedAfterTime(
            pilotActivity.getPilotDutyId(), lastIndisciplinePenalty.getCreatedTimestamp());
    if (previousActivity != null) {
      return;
    }
    // One penalty for each full six hours between the last indiscipline penalty and this start,
    // using integer division: 13 hours gives 2, and under 6 hours gives none.
    Long penaltiesCountToBeApplied =
        new Duration(lastIndisciplinePenalty.getCreatedTimestamp(), pilotActivity.getActualStartTimestamp())
                .getStandardHours()
            / 6;
    for (int i = 0; i < penaltiesCountToBeApplied; i++) {
      // Each penalty has a fixed amount and is attributed to the system user; the pool cache is
      // not refreshed on this path.
      addPenalty(
          pilotActivity.getPilotId(),
          pilotActivity.getPilotDutyId(),
          pilotActivity.getId(),
          pilotActivity.getPilotTripId(),
          PenaltyType.PILOT_INDISCIPLINE,
          230.0D,
          Constants.SYSTEM_USER);
    }
  }

  @Override
  public void processIndisciplinePenaltyOnActivityDelete(
      PilotActivity pilotActivity, Long userIdResponsibleForChange) {
    // Unlike the start path, the fixed amount here is charged once and attributed to the user who
    // made the change.
    PilotPenalty pilotPenalty =
        addPenalty(
            pilotActivity.getPilotId(),
            pilotActivity.getPilotDutyId(),
            pilotActivity.getId(),
            pilotActivity.getPilotTripId(),
            PenaltyType.PILOT_INDISCIPLINE,
            500D,
            userIdResponsibleForChange);

    // The notification carries the saved penalty's amount together with the deleted activity.
    NotificationDetailsDto notificationDetailsDto =
        new NotificationDetailsDto(
            new PilotPenaltyNotificationDto(
                PilotAppNotificationType.PILOT_INDISCIPLINE_PENALTY, pilotPenalty.getAmount()),
            pilotActivity);
    asyncLazyService.sendScheduledNotifications(
        pilotActivity.getPilotId(),
        notificationDetailsDto,
        PilotAppNotificationType.PILOT_INDISCIPLINE_PENALTY);
  }

  @Override
  public void takePilotPitstopDelayActions(
      VehicleNodeTrackingDto tmpDto,
      PilotActivity x,
      Map<Long, PilotDuty> pilotDutyIdToDutyMap,
      Map<Long, List<VehicleNodeTrackingOverrides>> vntIdToOverridesMap,
      Map<Long, List<VehicleAssetHandover>> vntIdToHandoversMap,
      Map<Long, List<PilotActivityPlan>> acitivityIdToActivityPlansMap) {
    // skip for dry run
    List<PilotActivityPlan> pilotActivityPlans = acitivityIdToActivityPlansMap.get(x.getId());
    // Only the first plan's role is checked; any other plans in the list are not looked at.
    if (!CollectionUtils.isEmpty(pilotActivityPlans) && pilotActivityPlans.get(0).getPilotRole().equals(PilotRole.DRY_RUN)) {
      return;
    }

    // get waiting times for warnings and penalties
    long p2pDelayWarningIntervalWithAdjustment = Constants.P2P_DELAY_WARNING_INTERVAL;
    // All four values are compared against millisecond differences from getMillis(). A placement
    // dry run replaces them with its own fixed intervals.
    long p2pDelayPenaltyIntervalWithAdjustment = Constants.P2P_DELAY_PENALTY_INTERVAL;
    long vehicleMovementDelayWarningIntervalWithAdjustment = Constants.VEHICLE_MOVEMENT_DELAY_WARNING_INTERVAL;
    long vehicleMovementDelayPenaltyIntervalWithAdjustment = Constants.VEHICLE_MOVEMENT_DELAY_PENALTY_INTERVAL;
    if (x.isPlacementDryRun()) {
      p2pDelayWarningIntervalWithAdjustment = 2700000;
      p2pDelayPenaltyIntervalWithAdjustment = 4500000;
      vehicleMovementDelayWarningIntervalWithAdjustment = 2700000;
      vehicleMovementDelayPenaltyIntervalWithAdjustment = 4500000;
    }

    // The pilot's cached state is read here and used by the second branch below; it must be
    // present for that branch.
    PilotCacheObject currentPilotState = pilotPoolCacheService.get(x.getPilotId(), true);

    // If trip advance and vehicle assets are given for the activity, the calls are triggered for change over waiting time
    if (vehicleAssetHandoverService.hasAssets(x, acitivityIdToActivityPlansMap.get(x.getId()),
        Constants.SYSTEM_USER)
        == ActivityAssetStatus.TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN) {
      // If handovers exist for this node tracking entry
      if (vntIdToHandoversMap.get(tmpDto.getId()) != null) {
        // fetch the latest lastUpdatedTimestamp among the handovers
        Long lastChangeOverTimestamp =
            vntIdToHandoversMap.get(tmpDto.getId()).get(0).getLastUpdatedTimestamp().getMillis();
        // Takes the latest lastUpdatedTimestamp among this entry's handovers; the first element
        // only seeds the search and the list order does not matter.
        for (VehicleAssetHandover handover : vntIdToHandoversMap.get(tmpDto.getId())) {
          if (handover.getLastUpdatedTimestamp().getMillis() > lastChangeOverTimestamp) {
            lastChangeOverTimestamp = handover.getLastUpdatedTimestamp().getMillis();
          }
        }
        // Call if waiting time exceeds the warning interval, within 7 mins after it
        if ((DateTime.now().getMillis() - lastChangeOverTimestamp)
                > p2pDelayWarningIntervalWithAdjustment
            && (DateTime.now().getMillis() - lastChangeOverTimestamp)
                <= p2pDelayWarningIntervalWithAdjustment + Constants.PILOT_DELAY_IVR_WARNING_SCHEDULER_TIME_INTERVAL) {
          // Because the window also has an upper bound, checks that run after it ends make no
          // further warning call for this wait.
          ivrService.makeCallAfterP2PWarning(x.getPilotId(), x.getVehicleNumber());
        }
        // Apply penalty if waiting time exceeds the penalty interval and no penalty exists already for this activity
        if ((DateTime.now().getMillis() - lastChangeOverTimestamp)
                > p2pDelayPenaltyIntervalWithAdjustment
            && CollectionUtils.isEmpty(
                pilotPenaltyRepository.findByPilotActivityIdInAndTypeAndIsActiveIsTrue(
                    Collections.singletonList(x.getId()),
                    PenaltyType.P2P_WAIT_TIME_EXCEEDED))) {
          // The lookup for an existing active P2P_WAIT_TIME_EXCEEDED penalty on this activity
          // means repeated checks add at most one. The penalty is attributed to the activity's
          // creator.
          addPenalty(
              x.getPilotId(),
              x.getPilotDutyId(),
              x.getId(),
              x.getPilotTripId(),
              PenaltyType.P2P_WAIT_TIME_EXCEEDED,
              Constants.P2P_AFTER_CHANGEOVER_WAIT_TIME_EXCEEDED_PENALTY_AMOUNT,
              x.getCreatedBy());

          asyncLazyService.sendScheduledNotifications(
              x.getPilotId(),
              new NotificationDetailsDto(null, x),
              PilotAppNotificationType.P2P_AFTER_CHANGEOVER_WAIT_TIME_EXCEEDED);
        }
      }
    }
    // otherwise, calls are triggered for waiting time for movement of vehicle
    else if (pilotDutyIdToDutyMap.get(x.getPilotDutyId()).getActualReportTimestamp() != null
        && currentPilotState.getNextAvailableTimestamp() != null
        && currentPilotState.getPilotState().equals(PilotState.VEHICLE_ASSIGNED)
        && (CollectionUtils.isEmpty(vntIdToOverridesMap.get(tmpDto.getId()))
            || (!(vntIdToOverridesMap
                    .get(tmpDto.getId())
                    .stream()
                    .map(VehicleNodeTrackingOverrides::getOverrideType)
                    .collect(Collectors.toList()))
                .contains(NodeTrackingOverrideType.PITSTOP_HOLD)
                && !(vntIdToOverridesMap
                    .get(tmpDto.getId())
                    .stream()
                    .map(VehicleNodeTrackingOverrides::getOverrideType)
                    .collect(Collectors.toList()))
                    .contains(NodeTrackingOverrideType.BREAKBULK)))
        && tmpDto.getNode().equals(currentPilotState.getCurrentNodeDto())) {
      // The wait starts at the latest of GPS arrival, the pilot's next available time and the
      // activity's creation. Example: GPS in at 10:00, next available at 10:20 and created at
      // 10:05 give a start of 10:20.
      Long startTimestamp =
          Long.max(
              tmpDto.getGpsInTimestamp().getMillis(),
              currentPilotState.getNextAvailableTimestamp().getMillis());
      startTimestamp = Long.max(startTimestamp, x.getCreatedTimestamp().getMillis());
      // Call if waiting time exceeds the warning interval, within 7 mins after it

      if ((DateTime.now().getMillis() - startTimestamp)
              > vehicleMovementDelayWarningIntervalWithAdjustment
          && (DateTime.now().getMillis() - startTimestamp)
              <= vehicleMovementDelayWarningIntervalWithAdjustment + Constants.PILOT_DELAY_IVR_WARNING_SCHEDULER_TIME_INTERVAL) {
        // Same bounded window as the handover branch, measured from the computed start instead of
        // the last changeover.
        ivrService.makeAfterReportWarningCall(x.getPilotId(), x.getVehicleNumber());
      }
      // Apply penalty if waiting time exceeds the penalty interval and no penalty exists already for this activity
      if ((DateTime.now().getMillis() - startTimestamp)
              > vehicleMovementDelayPenaltyIntervalWithAdjustment
          && CollectionUtils.isEmpty(
              pilotPenaltyRepository.findByPilotActivityIdInAndTypeAndIsActiveIsTrue(
                  Collections.singletonList(x.getId()),
                  PenaltyType.WITHOUT_P2P_WAIT_EXCEEDED))) {

        // As with the handover penalty, the existence check keeps this to one
        // WITHOUT_P2P_WAIT_EXCEEDED penalty per activity.
        addPenalty(
            x.getPilotId(),
            x.getPilotDutyId(),
            x.getId(),
            x.getPilotTripId(),
            PenaltyType.WITHOUT_P2P_WAIT_EXCEEDED,
            Constants.P2P_AFTER_REPORT_WAIT_TIME_EXCEEDED_PENALTY_AMOUNT,
            x.getCreatedBy());

        asyncLazyService.sendScheduledNotifications(
            x.getPilotId(),
            new NotificationDetailsDto(null, x),
            PilotAppNotificationType.P2P_AFTER_REPORT_WAIT_TIME_EXCEEDED);
      }
    }
  }

  private void addDutyNotAcceptedPenaltyV2(PilotDuty pilotDuty) {
    Long pilotId = pilotDuty.getPilotId();
    PenaltyType penaltyType = PenaltyType.NOT_CONFIRMED;

    // The duty is deleted before the penalty is saved, with the flag set to false here and true on
    // the not-reported path.
    dutyService.deletePilotDuty(pilotDuty.getId(), false, DutyDeletionReason.NOT_ACCEPTED);

    // Saved with a null amount, so the summary counts it as zero, and with no trip or activity id.
    addPenalty(pilotId, pilotDuty.getId(), null, null, penaltyType, null, Constants.SYSTEM_USER);
    pilotPoolCacheService.update(pilotId);
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);

    // The cache is refreshed after the save and rebuilt again if the onboarding type is missing; a
    // null cache entry skips the rest.
    if (null != pilotCacheObject && Objects.isNull(pilotCacheObject.getOnBoardingType())) {
      pilotCacheObject = pilotPoolCacheService.update(pilotCacheObject.getPilotId());
    }
    if (null != pilotCacheObject && !Boolean.TRUE.equals(pilotCacheObject.getOnBoardingType().isTemp())) {
      // The leave is preponed using the penalty type and then extended, in that order, and only
      // for pilots not marked temp.
      pilotTrackingLeaveService.preponeLeaveOnPenalty(pilotDuty, penaltyType);
      pilotTrackingLeaveService.extendLeaveOnPenalty(pilotDuty);
      PilotPenaltyNotificationDto pilotPenaltyNotificationDto =
              PilotPenaltyNotificationDto.builder()
                      .notificationType(PilotAppNotificationType.NOT_CONFIRMED_PENALTY)
                      .confirmBy(pilotDuty.getCreatedTimestamp().plus(600000L))
                      .build();
      asyncLazyService.sendScheduledNotifications(
              pilotId,
              new NotificationDetailsDto(pilotPenaltyNotificationDto),
              PilotAppNotificationType.NOT_CONFIRMED_PENALTY);
    }
  }

  private void addNotReportedPenaltyV2(PilotDuty pilotDuty) {
    // Here the duty is deleted with the flag true, and the amount comes from the description
    // through the three-argument addPenalty.
    dutyService.deletePilotDuty(pilotDuty.getId(), true, DutyDeletionReason.NOT_REPORTED);
    addPenalty(pilotDuty.getPilotId(), pilotDuty.getId(), PenaltyType.NOT_REPORTED);
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotDuty.getPilotId(), true);
    if (Objects.isNull(pilotCacheObject.getOnBoardingType())) {
      pilotCacheObject = pilotPoolCacheService.update(pilotCacheObject.getPilotId());
    }
    if (!Boolean.TRUE.equals(pilotCacheObject.getOnBoardingType().isTemp())) {
      // Unlike the not-accepted path, leave is only extended here and is never preponed.
      pilotTrackingLeaveService.extendLeaveOnPenalty(pilotDuty);
      PilotPenaltyNotificationDto pilotPenaltyNotificationDto =
              PilotPenaltyNotificationDto.builder()
                      .notificationType(PilotAppNotificationType.NOT_REPORTED_PENALTY)
                      .expectedReportTime(pilotDuty.getExpectedReportTimestamp())
                      .build();
      asyncLazyService.sendScheduledNotifications(
              pilotDuty.getPilotId(),
              new NotificationDetailsDto(pilotPenaltyNotificationDto),
              PilotAppNotificationType.NOT_REPORTED_PENALTY);
    }
  }

  @Override
  public DateTime getNatAfterPenalty(PilotDuty pilotDuty, DateTime nat, Long pilotId) {
    // Penalties are searched on duties created from the given duty's creation time onward, or on
    // all duties from epoch zero when pilotDuty is null.
    DateTime latestNat = null;
    DateTime minTime = new DateTime(0L);
    if (pilotDuty != null) {
      minTime = pilotDuty.getCreatedTimestamp();
    }
    List<PilotDuty> duties =
        dutyService.getAllByPilotIdAndCreatedTimestampAfter(pilotId, minTime.minusMillis(1));
    if (CollectionUtils.isEmpty(duties)) {
      return nat;
    }
    Map<Long, PilotDuty> dutyMap = duties.stream().collect(Collectors.toMap(PilotDuty::getId, x -> x));
    List<Long> dutyIds = new ArrayList<>(dutyMap.keySet());
    List<PilotPenalty> penalties = pilotPenaltyRepository.findByPilotDutyIdInAndIsActiveIsTrue(dutyIds);
    if (CollectionUtils.isEmpty(penalties)) {
      return nat;
    }
    // Sorted newest first, so only the most recent penalty decides the result. If its type is
    // neither of the two cases, nat is returned unchanged.
    penalties.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp).reversed());
    switch (penalties.get(0).getType()) {
      case NOT_CONFIRMED:
        // Next availability becomes that penalty's creation time plus the configured NOT_CONFIRMED
        // shift.
        latestNat =
            penalties
                .get(0)
                .getCreatedTimestamp()
                .plus(AllocationEnums.NOT_CONFIRMED_NAT_SHIFT.longValue());
        break;
      case REPORTING_MISSED:
        // The duty is found in dutyMap, which holds every duty whose id was used in the penalty
        // query.
        latestNat = dutyMap.get(penalties.get(0).getPilotDutyId()).getActualReportTimestamp();
        break;
      default:
        break;
    }

    // The result is the later of the penalty-based time and nat, so a penalty can only push
    // availability later, never earlier.
    if (latestNat != null && latestNat.isAfter(nat)) {
      return latestNat;
    }
    return nat;
  }


  @Override
  public void handleEvent(DutyNotAcceptedEvent event) {
    Long pilotId = event.getPilotId();
    // The event carries only the pilot id, so the pilot's latest duty at the time the event fires
    // is the one penalised.
    PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilotId);
    if (pilotDuty == null) {
      log.info("Event {}, duty is null", event);
      return;
    }
    PilotCacheObject pilot = pilotPoolCacheService.get(pilotId, true);
    // The event still applies only if the pilot is still DUTY_SENT and their home node is in the
    // configured V2 hub list; any other state is logged as an expired event.
    if (null != pilot && pilot.getPilotState().equals(PilotState.DUTY_SENT)
        && ((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilot.getHomeNode())) {
      addDutyNotAcceptedPenaltyV2(pilotDuty);
      // Refreshes the cache again after the penalty path's own refreshes, so later readers see the
      // state after the duty was deleted.
      pilotPoolCacheService.update(pilotId);
    } else {
      log.info("Event expired {}, pilot {}", event, pilot);
    }
  }

  @Override
  public void handleEvent(DutyNotReportedEvent event) {
    Long pilotId = event.getPilotId();
    PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilotId);
    if (pilotDuty == null) {
      log.info("Event {}, duty is null", event);
      return;
    }
    PilotCacheObject pilot = pilotPoolCacheService.get(pilotDuty.getPilotId(), true);
    // Same staleness check as the not-accepted event, but the pilot must still be DUTY_ACCEPTED.
    if (null != pilot && pilot.getPilotState().equals(PilotState.DUTY_ACCEPTED)
        && ((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilot.getHomeNode())) {
      addNotReportedPenaltyV2(pilotDuty);
      // The payout event is raised after the duty is deleted and the penalty saved, using the
      // duty's id.
      payoutEventGenerator.onDutyNotReported(pilotDuty.getId());
      pilotPoolCacheService.update(pilot.getPilotId());
    } else {
      log.info("Event expired {}, pilot {}", event, pilot);
    }
  }

  @Override
  public void createDutyNotAcceptedEvent(Long pilotId, DateTime executionTimestamp) {
    // Only the pilot id goes into the event, so handleEvent resolves the duty when the event
    // fires, not when it is scheduled.
    DutyNotAcceptedEvent dutyNotAcceptedEvent = DutyNotAcceptedEvent.builder().pilotId(pilotId).build();
    dutyNotAcceptedEvent.setScheduledTimestamp(executionTimestamp);
    try {
      // A scheduling failure is logged and passed to the caller as an unchecked exception.
      commandExecutor.command(dutyNotAcceptedEvent, true);
    } catch (SchedulerException ex) {
      log.warn(
              "Failed to schedule {} event {}", dutyNotAcceptedEvent.getClass(), ex);
      throw new IllegalStateException("Failed to schedule " + dutyNotAcceptedEvent.getClass(), ex);
    }
  }

  @Override
  public void createDutyNotReportedEvent(Long pilotId, DateTime executionTimestamp) {
    // Scheduled in the same way as the not-accepted event, at the given execution timestamp with
    // the same command flag.
    DutyNotReportedEvent dutyNotReportedEvent = DutyNotReportedEvent.builder().pilotId(pilotId).build();
    dutyNotReportedEvent.setScheduledTimestamp(executionTimestamp);
    try {
      // A scheduling failure is logged and passed to the caller as an unchecked exception.
      commandExecutor.command(dutyNotReportedEvent, true);
    } catch (SchedulerException ex) {
      log.warn(
              "Failed to schedule {} event {}", dutyNotReportedEvent.getClass(), ex);
      throw new IllegalStateException("Failed to schedule " + dutyNotReportedEvent.getClass(), ex);
    }
  }

  @Override
  public void applyPenalties(Map<Long, PenaltyType> activityIdToPenaltyMap,
      List<Long> removedActivityIds, List<PilotDuty> deletedDuties, Long userId,
      PilotAutoAllocationParamsDto inputParams) {
    // Keeps removed activities whose mapped type is present and not NO_PENALTY. Example: removed
    // [1, 2, 3] with a map of {1: LATE_REPORTED, 2: NO_PENALTY} keeps only 1. Both lists must be
    // non-null.
    List<Long> penalisedActivityIds = removedActivityIds.stream()
        .filter(id -> null != activityIdToPenaltyMap.get(id)
            && PenaltyType.NO_PENALTY != activityIdToPenaltyMap.get(id))
        .collect(Collectors.toList());
    log.info("{} penalties for activities {} and duties {}", inputParams.getLogMarker(),
        penalisedActivityIds, deletedDuties.stream().map(PilotDuty::getId).collect(Collectors.toList()));
    if (!penalisedActivityIds.isEmpty()) {
      // Penalised activities are loaded in one call. Each penalty is attributed to the given user,
      // with its amount taken from the description or zero, and the pilot's cache is refreshed
      // after it.
      activityService.getByIdList(penalisedActivityIds).forEach(activity -> {
        PenaltyType penaltyType = activityIdToPenaltyMap.get(activity.getId());
        PenaltyDesc penaltyDesc = penaltyDescriptionService.getPenaltyDescriptionFromType(penaltyType);
        Double amount = penaltyDesc != null ? penaltyDesc.getAmount().doubleValue() : 0D;
        addPenalty(activity.getPilotId(), activity.getPilotDutyId(), activity.getId(),
            activity.getPilotTripId(), penaltyType, amount, userId);
        pilotPoolCacheService.update(activity.getPilotId());
      });
    }
    // Every deleted duty gets a NOT_REPORTED penalty, whatever the activity map says, with no trip
    // or activity id and the amount taken from the description or zero.
    deletedDuties.forEach(duty -> {
      PenaltyDesc penaltyDesc =
          penaltyDescriptionService.getPenaltyDescriptionFromType(PenaltyType.NOT_REPORTED);
      Double amount = penaltyDesc != null ? penaltyDesc.getAmount().doubleValue() : 0D;
      addPenalty(duty.getPilotId(), duty.getId(), null, null, PenaltyType.NOT_REPORTED, amount, userId);
      pilotPoolCacheService.update(duty.getPilotId());
    });
  }
}
