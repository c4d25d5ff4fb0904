/*
 * Serves a pilot's trip data to the pilot app and keeps trip records in step with pilot
 * activities. App views are the monthly counts, paged and monthly summaries, trip details with
 * TAT, cash and UNS figures, and a plan timeline. They are built by batch-loading activities,
 * activity plans and trip histories, then walking them in sorted order. For summaries and details,
 * getRouteForPilotTrip turns the plans into a route, and the role on a trip's first plan adjusts
 * the shown distance. Trip maintenance soft-deletes trips and their histories, clears activity
 * trip ids, then rebuilds through tripHistoryService.updatePilotTripHistory one activity id at a
 * time in ascending order. Bonus filtering, hub-code sequences and cashless expense journey
 * reports reuse the same repository and service calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import org.springframework.lang.Nullable;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.DutyExpenseJourneyReport;
import com.dortavik.prime.tracking.pilot.common.dto.TripContextPilotVntRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripContextPilotVntResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityPlanDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripDetailsV2DTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripHistoryWrapperDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripSummaryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripSummaryV2DTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripSummaryV3DTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotTripLocationHistoryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnsDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashContextDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashlessTripContext;
import com.dortavik.prime.tracking.pilot.common.dto.external.CashHandoverDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.cash.CashFlowType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotTripRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.TripBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class PilotTripServiceImpl implements PilotTripService {

  private static final Logger log = LoggerFactory.getLogger(PilotTripServiceImpl.class);

  /**
   * Number of earlier trips requested from the repository when
   * getPreviousTripsOnSameVehicleForPilotTrip receives a null count.
   */
  private static final int DEFAULT_PREVIOUS_PILOT_TRIPS_LIMIT = 10;

  @Autowired
  ActivityPlanService activityPlanService;

  @Autowired
  PilotPenaltyService pilotPenaltyService;

  @Autowired
  LeaveService leaveService;

  @Autowired
  PilotTripHistoryService tripHistoryService;

  @Autowired
  PilotActivityRepository pilotActivityRepository;

  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  TripBonusService tripBonusService;

  @Autowired
  DetentionBonusService detentionBonusService;

  @Autowired
  PilotPayoutService pilotPayoutService;

  @Autowired
  private PilotAppSessionService pilotSessionService;

  @Autowired
  private PilotTripRepository pilotTripRepository;

  @Autowired
  private PilotAppLocationService locationService;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private VehicleService vehicleService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private HubService hubService;

  @Autowired
  @Lazy
  private PayoutEventGenerator payoutEventGenerator;

  @Autowired
  @Lazy
  private ExpenseManagementService expenseManagementService;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private PilotAppUserPropertyService pilotAppUserPropertyService;

  @Autowired
  private PilotAppDisplayTemplateService pilotAppDisplayTemplateService;

  /**
   * Builds the session pilot's month-to-date dashboard from the first day of the month up to now.
   * Trip, mileage and TAT counts, penalties and points are filled only when the month has trips.
   * Day counts are always filled.
   */
  @Override
  public PilotAppTripSummaryDTO getPilotTripHistoryCounts() throws InvalidAccessTokenException {
    User user = pilotSessionService.getSessionPilot();
    PilotAppTripSummaryDTO countsDTO = new PilotAppTripSummaryDTO();
    List<PilotTrip> pilotTrips =
        pilotTripRepository.findTripsForPilotInDates(
            user.getId(),
            new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
            new DateTime().getMillis());
    // With no trips this month, the trip counts, penalties and points stay unset, and only the day
    // counts below are filled.
    if (!CollectionUtils.isEmpty(pilotTrips)) {
      Integer monthTripCount = pilotTrips.size();
      countsDTO.setMonthTripCount(monthTripCount);
      Integer goodMileageCount =
          pilotTripRepository.countByMileagePerformanceGoodOfPilotInDates(
              user.getId(),
              new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
              new DateTime().getMillis());
      countsDTO.setGoodMileageCount(goodMileageCount);
      Integer goodTatCount =
          pilotTripRepository.countByTimePerformanceGoodOfPilotInDates(
              user.getId(),
              new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
              new DateTime().getMillis());
      countsDTO.setGoodTatCount(goodTatCount);

      // One entry per trip, so a duty that produced several trips appears more than once in the
      // list passed to the penalty summary.
      List<Long> pilotDutyIds = pilotTrips.stream().map(x -> x.getPilotDutyId()).collect(Collectors.toList());

      countsDTO.setPenalties(pilotPenaltyService.getPilotPenaltySummary(pilotDutyIds));

      List<Long> pilotTripIds = pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());
      Integer totalPointsInPilotTrips = tripHistoryService.getCountOfTotalPointsInPilotTrips(pilotTripIds);
      Integer totalIncentivePointsInPilotTrips = pilotTripRepository.countTotalIncentivePointsInPilotTrips(pilotTripIds);

      // Total points stay null only when both sources return null; otherwise a null side counts as
      // 0, e.g. incentive 5 and history null gives 5.
      Integer totalPoints = null;
      if (null != totalIncentivePointsInPilotTrips || null != totalPointsInPilotTrips) {
        totalPoints = (null != totalIncentivePointsInPilotTrips ? totalIncentivePointsInPilotTrips
            : 0) + (null != totalPointsInPilotTrips ? totalPointsInPilotTrips : 0);
      }
      countsDTO.setTotalPoints(totalPoints);
    }

    // Midnight today in the IST zone minus one second is the last second of yesterday. On the
    // 15th, totalDays is 14. On the 1st, it is the last day of the previous month, e.g. 31.
    DateTime lastDay = new DateTime().toDateTime(ChronosConstants.IST).withMillisOfDay(0).minusSeconds(1);
    Integer totalDays = lastDay.getDayOfMonth();
    Integer leaveDays = leaveService.pilotLeaveInDays(user.getId(), new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()), lastDay);
    countsDTO.setTotalDays(totalDays);
    countsDTO.setAvailableDays(totalDays - leaveDays);

    return countsDTO;
  }

  /**
   * Builds an ordered route from a trip's activities. Activities and each activity's plan list are
   * sorted in place by their natural order, so the caller's lists and map values are reordered.
   * Consecutive plans at the same node are collapsed, and nodes with no known location are
   * dropped. Either input empty gives an empty route.
   */
  private List<PilotTripLocationHistoryDTO> getRouteForPilotTrip(List<PilotActivity> pilotActivities,
      Map<Long, List<PilotActivityPlan>> pilotActivityIdPlansMap) {
    List<PilotTripLocationHistoryDTO> route = new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotActivities) && !CollectionUtils.isEmpty(pilotActivityIdPlansMap)) {
      Collections.sort(pilotActivities);
      // Kept across activity boundaries, so a node that ends one activity and starts the next is
      // listed once. For example, plans A,A,B then B,C give the route A,B,C.
      String lastKey = "";
      for (PilotActivity pilotActivity : pilotActivities) {
        List<PilotActivityPlan> activityPlans = pilotActivityIdPlansMap.get(pilotActivity.getId());
        if (CollectionUtils.isEmpty(activityPlans)) {
          continue;
        }
        Collections.sort(activityPlans);
        for (PilotActivityPlan apl : activityPlans) {
          // The key joins node type and id, so two nodes that share an id but differ in type are
          // kept as separate stops.
          String nodeKey = apl.getNodeType() + "-" + apl.getNodeId();
          if (nodeKey.equals(lastKey))
            continue;
          lastKey = nodeKey;
          LocationDTO locationDTO = locationService.getLocation(apl.getNodeId(), apl.getNodeType());
          if (null != locationDTO) {
            route.add(new PilotTripLocationHistoryDTO(locationDTO, apl));
          }
        }
      }
    }
    return route;
  }

  /**
   * Pages through the pilot's trips by start and count, then builds the same summaries as
   * findAndGetPilotTripHistory.
   */
  @Override
  public List<PilotAppTripSummaryV2DTO> getPilotTripsSummary(Long id, Integer start, Integer count) {
    List<PilotTrip> pilotTrips = pilotTripRepository.findPilotTripsInLimits(id, start, count);
    return findAndGetPilotTripHistory(pilotTrips);
  }

  /**
   * Splits one month's trips into high and low utilization groups, sums their kilometres and picks
   * a target. Routes of one point or fewer and DRY_RUN trips join neither group, but every built
   * summary is still returned in the trip list.
   */
  @Override
  public PilotAppTripSummaryV3DTO getPilotTripsSummaryV3(Long userId, Integer startPosition, Integer count, Integer month, Integer year){
    List<PilotAppTripSummaryV2DTO> pilotTripSummaryDtos = new ArrayList<>();

    // Both targets fall back to 6000 km when the properties are unset.
    Integer lowUtilKm = primePropertyService.getInteger(PrimePropertyName.PILOT_LOW_UTIL_KM_TARGET, 6000);
    Integer highUtilKm = primePropertyService.getInteger(PrimePropertyName.PILOT_HIGH_UTIL_KM_TARGET, 6000);

    PilotAppTripSummaryV3DTO pilotAppTripSummaryV3DTO = new PilotAppTripSummaryV3DTO(lowUtilKm, 0, lowUtilKm ,0,0,highUtilKm,0,0, new ArrayList<>());

    // If either month or year is missing, both are replaced by the current month and year.
    if(null==month || null==year) {
      month = DateTime.now().getMonthOfYear();
      year = DateTime.now().getYear();
    }

    // With no trips in the month, the DTO built above is returned as it stands, with only its
    // constructor values.
    List<PilotTrip> pilotTrips = pilotTripRepository.findPilotTripsByPilotIdAndMonthAndYear(userId, month, year);
    if(CollectionUtils.isEmpty(pilotTrips))
      return pilotAppTripSummaryV3DTO;

    pilotTripSummaryDtos = findAndGetPilotTripHistory(pilotTrips);
    // Only routes that start and end at a PITSTOP can be high. Equal start and end codes, or any
    // CLIENT_WAREHOUSE on the route, make a trip low, as does any other start or end type. For
    // example, PITSTOP X, CLIENT_WAREHOUSE, PITSTOP Y is low, while PITSTOP X, PITSTOP Y is high.
    List<PilotAppTripSummaryV2DTO> highUtilTrip = new ArrayList<>();
    List<PilotAppTripSummaryV2DTO> lowUtilTrip = new ArrayList<>();
    if(!CollectionUtils.isEmpty(pilotTripSummaryDtos)) {
      for(PilotAppTripSummaryV2DTO pilotAppTripSummary: pilotTripSummaryDtos) {
        if(!CollectionUtils.isEmpty(pilotAppTripSummary.getRoute())) {
          if(pilotAppTripSummary.getRoute().size()>1) {
            PilotTripLocationHistoryDTO firstLocation = pilotAppTripSummary.getRoute().get(0);
            PilotTripLocationHistoryDTO lastLocation = pilotAppTripSummary.getRoute().get(pilotAppTripSummary.getRoute().size() - 1);
            // Collects the client warehouse stops; a non-empty result marks a pitstop-to-pitstop
            // trip as low utilization.
            List<PilotTripLocationHistoryDTO> touchingCase = pilotAppTripSummary.getRoute().stream().filter(x->NodeType.CLIENT_WAREHOUSE.equals(x.getType())).collect(Collectors.toList());
            // Dry-run trips are counted in neither group, so their kilometres add to no total.
            if (!pilotAppTripSummary.getPilotRole().equals(PilotRole.DRY_RUN)) {
              if (firstLocation.getType().equals(NodeType.PITSTOP) && lastLocation.getType().equals(NodeType.PITSTOP)) {
                if (firstLocation.getCode().equals(lastLocation.getCode()) || !CollectionUtils.isEmpty(touchingCase)) {
                  lowUtilTrip.add(pilotAppTripSummary);
                } else {
                  highUtilTrip.add(pilotAppTripSummary);
                }
              } else {
                lowUtilTrip.add(pilotAppTripSummary);
              }
            }
          }
        }
      }
    }

    if(!CollectionUtils.isEmpty(highUtilTrip)) {
      pilotAppTripSummaryV3DTO.setHighUtilAchievedKm(highUtilTrip.stream().filter(x -> null != x.getDistanceKm()).mapToInt(PilotAppTripSummaryV2DTO::getDistanceKm).sum());
      pilotAppTripSummaryV3DTO.setHighUtilCompletedTrip(highUtilTrip.size());
    }
    if(!CollectionUtils.isEmpty(lowUtilTrip)) {
      pilotAppTripSummaryV3DTO.setLowUtilAchievedKm(lowUtilTrip.stream().filter(x -> null != x.getDistanceKm()).mapToInt(PilotAppTripSummaryV2DTO::getDistanceKm).sum());
      pilotAppTripSummaryV3DTO.setLowUtilCompletedTrip(lowUtilTrip.size());
    }

    // A tie goes to the low target. For example, 3 high and 3 low trips use getLowUtilTargetKm.
    if(highUtilTrip.size()>lowUtilTrip.size()) {
      // for high util trip utilization will be high util target
      pilotAppTripSummaryV3DTO.setTotalTargetKm(pilotAppTripSummaryV3DTO.getHighUtilTargetKm());
    }
    else {
      // for low util trip
      pilotAppTripSummaryV3DTO.setTotalTargetKm(pilotAppTripSummaryV3DTO.getLowUtilTargetKm());
    }

    // Adds both achieved totals, skipping a null side. Trips with a null distance were already
    // left out of each sum above.
    int total = 0;
    if(null!=pilotAppTripSummaryV3DTO.getHighUtilAchievedKm()) {
      total += pilotAppTripSummaryV3DTO.getHighUtilAchievedKm();
    }
    if(null!= pilotAppTripSummaryV3DTO.getLowUtilAchievedKm()) {
      total += pilotAppTripSummaryV3DTO.getLowUtilAchievedKm();
    }
    pilotAppTripSummaryV3DTO.setTotalAchievedKm(total);
    pilotAppTripSummaryV3DTO.setTripSummaryList(pilotTripSummaryDtos);
    return pilotAppTripSummaryV3DTO;

  }

  /**
   * Turns trips into app summaries in the given order, loading activities and plans for all trips
   * in two batch calls. Trips with no activities are skipped, and an empty activity or plan map
   * yields an empty list. The distance on each passed PilotTrip is changed in memory: zeroed for
   * DRY_RUN and halved for DOUBLE_DRIVER. For example, 301.4 km for a double driver becomes 150.7
   * and is shown as 151.
   */
  @Override
  public List<PilotAppTripSummaryV2DTO> findAndGetPilotTripHistory(List<PilotTrip> pilotTrips) {
    List<PilotAppTripSummaryV2DTO> pilotTripSummaryDtos = new ArrayList<>();

    if (!CollectionUtils.isEmpty(pilotTrips)) {
      List<Long> pilotTripIds = pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());
      List<PilotActivity> allReqPilotActivities = activityService.getPilotActivities(pilotTripIds);
      List<Long> allReqPilotActivityIds = allReqPilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
      Map<Long, List<PilotActivity>> pilotTripIdPilotActivityMap =
          allReqPilotActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotTripId));
      Map<Long, List<PilotActivityPlan>> pilotActivityIdPlansMap =
          activityPlanService.getActivityIdToPlanMap(allReqPilotActivityIds, false);
      // Both maps must be non-empty, or no summary is built for any trip.
      if (!CollectionUtils.isEmpty(pilotTripIdPilotActivityMap)
          && !CollectionUtils.isEmpty(pilotActivityIdPlansMap)) {
        for (PilotTrip pilotTrip : pilotTrips) {
          if (!CollectionUtils.isEmpty(pilotTripIdPilotActivityMap.get(pilotTrip.getId()))) {
            List<PilotActivity> pilotTripActivities = pilotTripIdPilotActivityMap.get(pilotTrip.getId());
            List<PilotTripLocationHistoryDTO> route = getRouteForPilotTrip(pilotTripActivities, pilotActivityIdPlansMap);
            // Runs after getRouteForPilotTrip has sorted this trip's activity list and plan lists
            // in place, so it reads the role from the first plan of the first activity in sorted
            // order.
            PilotRole pilotRole = pilotActivityIdPlansMap.get(pilotTripActivities.get(0).getId()).get(0).getPilotRole();
            if (pilotRole.equals(PilotRole.DRY_RUN)) {
              pilotTrip.setDistance(0D);
            } else if (pilotRole.equals(PilotRole.DOUBLE_DRIVER) && null != pilotTrip.getDistance()) {
              pilotTrip.setDistance(pilotTrip.getDistance() / 2);
            }
            PilotAppTripSummaryV2DTO pilotAppTripSummary = PilotAppTripSummaryV2DTO
                .builder()
                .tripId(pilotTrip.getId())
                .vehicleNumber(pilotTrip.getVehicleNumber())
                .route(route)
                .pilotRole(pilotRole)
                .startTime(pilotTrip.getActualStartTime())
                .endTime(pilotTrip.getActualCompletionTime())
                .distanceKm((null == pilotTrip.getDistance()) ? null : (int) Math.round(pilotTrip.getDistance()))
                .milageRating(pilotTrip.getMileageRating())
                .tatPerformanceGood(pilotTrip.getTimePerformanceGood())
                .build();
            pilotTripSummaryDtos.add(pilotAppTripSummary);
          }
        }
      }
    }
    return pilotTripSummaryDtos;
  }

  /**
   * Builds one trip's detail view, or returns null when no trip has the id. The role defaults to
   * DRY_RUN when there are no activities or plans. That default zeroes the distance and skips the
   * cash and UNS lookups, so unsCount and unsTime stay 0.
   */
  @Override
  public PilotAppTripDetailsV2DTO getPilotTripDetails(User user, Long pilotTripId) {

    PilotAppTripDetailsV2DTO pilotTripDetails = null;
    Optional<PilotTrip> optionalPilotTrip = getById(pilotTripId);
    if (optionalPilotTrip.isPresent()) {
      PilotTrip pilotTrip = optionalPilotTrip.get();
      List<PilotActivity> pilotActivityList = activityService.getActivityByPilotTripId(pilotTripId);
      List<Long> allReqPilotActivityIds = pilotActivityList.stream().map(PilotActivity::getId).collect(Collectors.toList());
      Map<Long, List<PilotActivityPlan>> pilotActivityIdPlansMap =
          activityPlanService.getActivityIdToPlanMap(allReqPilotActivityIds, false);
      List<PilotTripLocationHistoryDTO> route = getRouteForPilotTrip(pilotActivityList, pilotActivityIdPlansMap);
      // Default used when the trip has no activities or no plans.
      PilotRole pilotRole = PilotRole.DRY_RUN;
      if (!CollectionUtils.isEmpty(pilotActivityIdPlansMap) && !CollectionUtils.isEmpty(allReqPilotActivityIds))
        pilotRole = pilotActivityIdPlansMap.get(allReqPilotActivityIds.get(0)).get(0).getPilotRole();
      if (pilotRole.equals(PilotRole.DRY_RUN)) {
        pilotTrip.setDistance(0D);
      } else if (pilotRole.equals(PilotRole.DOUBLE_DRIVER) && null != pilotTrip.getDistance()) {
        pilotTrip.setDistance(pilotTrip.getDistance() / 2);
      }

      // Looked up before the DTO is built so its TAT can be shown beside this trip's figures.
      PilotTrip nextTripOnSameVehicleForPilotTrip = getNextTripOnSameVehicleForPilotTrip(pilotTrip);

      Double tatPerformanceInPercentage = getTatPerformanceInPercentage(pilotTrip);

      pilotTripDetails = PilotAppTripDetailsV2DTO
          .builder()
          .tripId(pilotTrip.getId())
          .vehicleNumber(pilotTrip.getVehicleNumber())
          .route(route)
          .pilotRole(pilotRole.name())
          .startTime(pilotTrip.getActualStartTime())
          .endTime(pilotTrip.getActualCompletionTime())
          .distanceKm((null == pilotTrip.getDistance()) ? null : (int) Math.round(pilotTrip.getDistance()))
          .milageRating(pilotTrip.getMileageRating())
          .unsCount(0)
          .unsTime(0)
          .tatPerformanceGood(pilotTrip.getTimePerformanceGood())
          .tatPerformance(tatPerformanceInPercentage)
          .build();

      // The message is chosen by the next trip's timePerformanceGood. A null value leaves the
      // message unset, while the other next-trip fields are still filled.
      if (nextTripOnSameVehicleForPilotTrip != null) {
        pilotTripDetails.setIsNextPilotTripCompleted(Boolean.TRUE);
        Double nextPilotTripTat = getTatPerformanceInPercentage(nextTripOnSameVehicleForPilotTrip);
        pilotTripDetails.setNextPilotTripTat(nextPilotTripTat);
        pilotTripDetails.setNextPilotTatPerformanceGood(nextTripOnSameVehicleForPilotTrip.getTimePerformanceGood());
        // The display string is fetched in the language of this trip's pilot, not the pilot of the
        // next trip.
        SupportedLanguage supportedLanguage = pilotAppUserPropertyService.getLanguageByPilotId(pilotTrip.getPilotId());
        if (Boolean.TRUE.equals(nextTripOnSameVehicleForPilotTrip.getTimePerformanceGood())) {
          String displayString = pilotAppDisplayTemplateService
              .getDisplayString(PilotAppDisplayKeyword.NEXT_PILOT_TAT_POSITIVE, supportedLanguage, null);
          pilotTripDetails.setMessage(displayString);
        } else if (Boolean.FALSE.equals(nextTripOnSameVehicleForPilotTrip.getTimePerformanceGood())) {
          String displayString = pilotAppDisplayTemplateService
              .getDisplayString(PilotAppDisplayKeyword.NEXT_PILOT_TAT_NEGATIVE, supportedLanguage, null);
          pilotTripDetails.setMessage(displayString);
        }
      }

      // Cash figures come from the tracking ids of the route's first and last nodes: the advance
      // comes from the start node and the closure from the end node.
      if (!pilotRole.equals(PilotRole.DRY_RUN) && !CollectionUtils.isEmpty(route)) {
        Long startVnt = route.get(0).getVehicleNodeTrackingId();
        Long endVnt = route.get(route.size() - 1).getVehicleNodeTrackingId();
        Map<Long, CashHandoverDto> advanceClosureResponse =
            vehicleTrackingTriggerService.getAdvanceClosureData(Arrays.asList(startVnt, endVnt));
        if (!CollectionUtils.isEmpty(advanceClosureResponse)) {
          CashHandoverDto advanceHandoverDto = advanceClosureResponse.get(startVnt);
          CashHandoverDto closureHandoverDto = advanceClosureResponse.get(endVnt);
          if (null != advanceHandoverDto) {
            pilotTripDetails.setTripAdvanceAmount(advanceHandoverDto.getTripAdvanceAmount());
          }

          if (null != closureHandoverDto) {
            // An OUTFLOW closure adds to the advance and an INFLOW closure subtracts from it, with
            // null amounts taken as 0. For example, an advance of 5000 and a closure of 1200 gives
            // 6200 for OUTFLOW and 3800 for INFLOW. Any other flow type leaves the expense unset.
            if (closureHandoverDto.getClosureFlowType() == CashFlowType.OUTFLOW) {
              pilotTripDetails
                  .setTripExpendAmount(
                      (pilotTripDetails.getTripAdvanceAmount() == null ? 0.0 : pilotTripDetails.getTripAdvanceAmount()) +
                          (closureHandoverDto.getTripClosureAmount() == null ? 0.0
                              : closureHandoverDto.getTripClosureAmount()));
              pilotTripDetails.setTripClosureMaster(closureHandoverDto.getTripClosureAmount());
            } else if (closureHandoverDto.getClosureFlowType() == CashFlowType.INFLOW) {
              pilotTripDetails
                  .setTripExpendAmount(
                      (pilotTripDetails.getTripAdvanceAmount() == null ? 0.0 : pilotTripDetails.getTripAdvanceAmount()) -
                          (closureHandoverDto.getTripClosureAmount() == null ? 0.0
                              : closureHandoverDto.getTripClosureAmount()));
              pilotTripDetails.setTripClosureMaster(closureHandoverDto.getTripClosureAmount());
            }
          }
        }

        // UNS figures need both actual start and completion times, because they are queried over
        // that time window for the vehicle.
        if (null != pilotTrip.getActualStartTime() && null != pilotTrip.getActualCompletionTime()) {
          PilotUnsDetailsDto pilotUnsDetailsDto = vehicleTrackingTriggerService
              .getUNSByPilot(pilotTrip.getVehicleNumber(), pilotTrip.getActualStartTime().getMillis(),
                  pilotTrip.getActualCompletionTime().getMillis());
          if (null != pilotUnsDetailsDto) {
            pilotTripDetails.setUnsCount(pilotUnsDetailsDto.getUnsCount());
            pilotTripDetails.setUnsTime(pilotUnsDetailsDto.getUnsTime());
          }
        }
      }
    }

    return pilotTripDetails;
  }

  /**
   * Sums estimatedTat over ON_TRIP_DRIVING histories only, skipping null estimates; an empty or
   * null list gives 0.
   */
  private Double getEstimatedTatForTripInMillis(List<PilotTripHistory> tripHistoryList) {
    double estimatedTat = 0d;
    if (!CollectionUtils.isEmpty(tripHistoryList)) {
      estimatedTat = tripHistoryList.stream().filter(trip -> trip.getEstimatedTat() != null
          && PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING.equals(trip.getTransactionType()))
          .mapToDouble(trip -> trip.getEstimatedTat()).sum();
    }
    return estimatedTat;
  }

  /**
   * Sums end minus start, in milliseconds, over ON_TRIP_DRIVING histories; an empty or null list
   * gives 0.
   */
  private Double getActualTatForTripInMillis(List<PilotTripHistory> tripHistoryList) {
    double actualTat = 0d;

    if (!CollectionUtils.isEmpty(tripHistoryList)) {

      actualTat = tripHistoryList.stream()
          .filter(th -> PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING.equals(th.getTransactionType()))
          .sorted(Comparator.comparing(PilotTripHistory::getActualStartTime))
          .mapToDouble(x -> x.getActualEndTime().minus(x.getActualStartTime().getMillis()).getMillis()).sum();

    }
    return actualTat;

  }

  /**
   * TAT performance is estimated over actual driving time, as a percentage rounded to two places
   * and capped at 100. For example, 8h estimated over 10h actual gives 80.0, and 12h over 10h
   * gives 100.0. Zero actual time returns 100.0 directly, which avoids dividing by zero.
   */
  private Double getTatPerformanceInPercentage(PilotTrip pilotTrip) {
    List<PilotTripHistory> tripHistoryList = tripHistoryService.getPilotTripHistoryByTripId(pilotTrip.getId());
    double estimatedTat = getEstimatedTatForTripInMillis(tripHistoryList);
    double actualTat = getActualTatForTripInMillis(tripHistoryList);
    if (actualTat == 0d) {
      return 100.0;
    }
    double tatPercentage = CommonUtils.roundOffToTwoPlaces((estimatedTat / actualTat) * 100.0);
    return Math.min(tatPercentage, 100.0);
  }

  /**
   * Lists the session pilot's trips from the start of the month to now. The filter "goodMileage"
   * or "goodTat" narrows the list; any other value returns all trips in that window. Trips with no
   * ON_TRIP_DRIVING history are flagged dry run. Each trip's start and end nodes are added to the
   * wrapper's location map.
   */
  @Override
  public PilotAppTripHistoryWrapperDTO getPilotTripHistory(Long tripId, Integer count, String filter) throws InvalidAccessTokenException {
    User user = pilotSessionService.getSessionPilot();
    PilotAppTripHistoryWrapperDTO historyDTO = new PilotAppTripHistoryWrapperDTO();
    List<PilotAppTripDTO> pilotTripsDTO = new ArrayList<>();
    List<PilotTrip> pilotTrips = null;
    // The filter is compared with equals on the string itself, so it must not be null.
    if (filter.equals("goodMileage")) {
      pilotTrips =
          pilotTripRepository.findByMileagePerformanceGoodOfPilotInDates(user.getId(),
              new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
              new DateTime().getMillis());
    } else if (filter.equals("goodTat")) {
      pilotTrips =
          pilotTripRepository.findByTatPerformanceGoodOfPilotInDates(user.getId(),
              new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
              new DateTime().getMillis());
    } else {
      pilotTrips =
          pilotTripRepository.findTripsForPilotInDates(user.getId(),
              new DateTime(DortavikDateUtil.getFirstDayOfMonthAsEpoch()).getMillis(),
              new DateTime().getMillis());
    }
    if (CollectionUtils.isEmpty(pilotTrips)) {
      historyDTO.setTrips(pilotTripsDTO);
      return historyDTO;
    }
    List<Long> pilotTripIds = pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());
    List<String> vehicleNoList = pilotTrips.stream().filter(x -> null != x.getVehicleNumber()).map(PilotTrip::getVehicleNumber).collect(Collectors.toList());
    Map<String, String> vehicleNoAndDisplayTypeMap = vehicleService.getVehicleDisplayTypes(vehicleNoList);
    List<PilotTripHistory> pilotTripTxns = tripHistoryService.getByPilotTripIdInAndAndTransactionTypeIn(pilotTripIds, Collections.singletonList(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING));
    // Groups the driving histories by trip id, so the dry-run test below is a map lookup per trip.
    Map<Long, List<PilotTripHistory>> tripTxMap = new HashMap<>();
    for (PilotTripHistory tx : pilotTripTxns) {
      if (!tripTxMap.containsKey(tx.getPilotTripId())) {
        tripTxMap.put(tx.getPilotTripId(), new ArrayList<>());
      }
      tripTxMap.get(tx.getPilotTripId()).add(tx);
    }
    for (PilotTrip trip : pilotTrips) {
      // Prefers the display type returned by the vehicle service and falls back to the trip's own
      // vehicle type when the number is not in that map.
      PilotAppTripDTO pilotTripDTO = convert(trip, vehicleNoAndDisplayTypeMap.getOrDefault(trip.getVehicleNumber(), trip.getVehicleType()));
      if (pilotTripDTO != null) {
        pilotTripsDTO.add(pilotTripDTO);
        // A trip with no ON_TRIP_DRIVING history is marked as a dry run.
        if (CollectionUtils.isEmpty(tripTxMap.get(trip.getId()))) {
          pilotTripDTO.setDryRun(Boolean.TRUE);
        }
      }
      // Runs for every trip, so the location map covers the start and end nodes of all listed
      // trips.
      locationService.updateMap(trip.getStartNodeId(), trip.getStartNodeType(), historyDTO.getLocationMap());
      locationService.updateMap(trip.getEndNodeId(), trip.getEndNodeType(), historyDTO.getLocationMap());
    }
    historyDTO.setTrips(pilotTripsDTO);
    return historyDTO;
  }

  /**
   * An absent trip id yields null through getPilotTripDTOFromTrip's null check.
   */
  @Override
  public PilotAppTripDetailsDTO getPilotTripDTOFromTripId(Long tripId) {
    Optional<PilotTrip> trip = getById(tripId);
    return getPilotTripDTOFromTrip(trip.isPresent() ? trip.get() : null);
  }

  /**
   * Builds a single trip's performance view: the trip DTO, a location map, the plan timeline from
   * histories, penalties and total points. Histories are loaded once and feed both the plan and
   * the points.
   */
  @Override
  public PilotAppTripDetailsDTO getPilotTripDTOFromTrip(PilotTrip trip) {
    if (null == trip) {
      return null;
    }
    PilotAppTripDetailsDTO performanceDTO = new PilotAppTripDetailsDTO();
    performanceDTO.setLocationMap(new HashMap<>());
    List<PilotTripHistory> txns = tripHistoryService.getPilotTripHistoryByTripId(trip.getId());
    String displayVehicleType = vehicleService.getVehicleDisplayType(trip.getVehicleNumber());
    performanceDTO.setTrip(convert(trip, displayVehicleType));
    locationService.updateMap(trip.getStartNodeId(), trip.getStartNodeType(), performanceDTO.getLocationMap());
    locationService.updateMap(trip.getEndNodeId(), trip.getEndNodeType(), performanceDTO.getLocationMap());
    performanceDTO.setPlan(getPlan(txns, performanceDTO.getLocationMap()));
    performanceDTO.setPenalties(pilotPenaltyService.getPenaltiesByTripId(trip.getId()));
    // Total points are the history credits minus debits plus the trip's incentive points. For
    // example, credits 10, debits 3 and incentive 5 give 12.
    performanceDTO.setTotalPoints(getTotalPointsFrorPilotTrip(txns) + trip.getIncentivePoints());
    return performanceDTO;
  }

  /**
   * Adds credit minus debit for every history, including histories of every transaction type.
   */
  private Integer getTotalPointsFrorPilotTrip(List<PilotTripHistory> txns) {
    Integer points = 0;
    for (PilotTripHistory tx : txns) {
      points += tx.getCreditPoints() - tx.getDebitPoints();
    }
    return points;
  }

  /**
   * Builds a stop-by-stop timeline from histories in the order given, leaving out WAITING_AT_CWH.
   * Each history adds its from-location as LEFT, with outTime set to its start and inTime set to
   * the previous history's end. One final REACHED point is the last history's to-location. For
   * example, A→B, B→C, C→D gives A, B, C LEFT and D REACHED, with sequences 0 to 3.
   */
  private List<PilotAppActivityPlanDTO> getPlan(List<PilotTripHistory> txns, Map locationMap) {
    List<PilotTripHistory> onTripTxns = txns.stream().filter(x -> !(x.getTransactionType().equals(PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH))).collect(Collectors.toList());
    List<PilotAppActivityPlanDTO> planDto = new ArrayList<>();
    if (CollectionUtils.isEmpty(onTripTxns)) {
      return planDto;
    }
    // Null for the first history, so the first point has no inTime.
    PilotTripHistory previousTxn = null;
    for (PilotTripHistory txn : onTripTxns) {
      PilotAppActivityPlanDTO pointDto = new PilotAppActivityPlanDTO();
      pointDto.setLocationId(txn.getFromLocationId());
      pointDto.setLocationType(txn.getFromLocationType());
      pointDto.setSequence(planDto.size());
      pointDto.setLocationStatus(NodeStatus.LEFT);
      pointDto.setOutTime(txn.getActualStartTime());
      if (previousTxn != null) {
        pointDto.setInTime(previousTxn.getActualEndTime());
      }
      locationService.updateMap(txn.getFromLocationId(), txn.getFromLocationType(), locationMap);
      planDto.add(pointDto);
      previousTxn = txn;
    }
    // The list is non-empty here because of the early return above, so the last element always
    // exists.
    PilotTripHistory txn = onTripTxns.get(onTripTxns.size() - 1);
    PilotAppActivityPlanDTO pointDto = new PilotAppActivityPlanDTO();
    pointDto.setLocationId(txn.getToLocationId());
    pointDto.setLocationType(txn.getToLocationType());
    pointDto.setSequence(planDto.size());
    pointDto.setLocationStatus(NodeStatus.REACHED);
    pointDto.setInTime(txn.getActualEndTime());
    locationService.updateMap(txn.getToLocationId(), txn.getToLocationType(), locationMap);
    planDto.add(pointDto);
    return planDto;
  }

  /**
   * Copies trip fields into the app DTO. The mileage colour is set only when a rating exists: a
   * rating at or above MILEAGE_THRESHOLD_RATING gets the higher colour code, anything below gets
   * the lower one.
   */
  private PilotAppTripDTO convert(PilotTrip trip, String displayVehicleType) {
    PilotAppTripDTO pilotTripDTO = new PilotAppTripDTO();
    pilotTripDTO.setId(trip.getId());
    pilotTripDTO.setVehicleNumber(trip.getVehicleNumber());
    pilotTripDTO.setVehicleType(trip.getVehicleType());
    pilotTripDTO.setDisplayVehicleType(displayVehicleType);
    pilotTripDTO.setCommodityNature(trip.getCommodityNature());
    pilotTripDTO.setStartTime(trip.getActualStartTime());
    pilotTripDTO.setEndTime(trip.getActualCompletionTime());
    pilotTripDTO.setStartNodeId(trip.getStartNodeId());
    pilotTripDTO.setStartNodeType(trip.getStartNodeType());
    pilotTripDTO.setEndNodeId(trip.getEndNodeId());
    pilotTripDTO.setEndNodeType(trip.getEndNodeType());
    pilotTripDTO.setDistance(trip.getDistance());
    pilotTripDTO.setTatRating(trip.getTatRating());
    pilotTripDTO.setTatPerformaceGood(trip.getTimePerformanceGood());
    if (null != trip.getMileageRating()) {
      String mileageColor = PilotAppConstants.MILEAGE_LOWER_RATING_COLOR_CODE;
      if (trip.getMileageRating() >= PilotAppConstants.MILEAGE_THRESHOLD_RATING) {
        mileageColor = PilotAppConstants.MILEAGE_HIGHER_RATING_COLOR_CODE;
      }
      pilotTripDTO.setMileageColor(mileageColor);
    }
    pilotTripDTO.setMileageRating(trip.getMileageRating());
    pilotTripDTO.setMileagePerformanceGood(trip.getMileagePerformanceGood());
    pilotTripDTO.setCalculationComplete(trip.getCalculationComplete());
    return pilotTripDTO;
  }

  /**
   * Converts the DateTime bounds to epoch milliseconds for the repository query.
   */
  @Override
  public List<PilotTrip> findTripsForPilotInDates(Long pilotId, DateTime startTime, DateTime endTime) {

    return pilotTripRepository.findTripsForPilotInDates(pilotId, startTime.getMillis(), endTime.getMillis());
  }

  @Override
  public List<PilotTrip> findTripsCompletedInBetween(DateTime startTime, DateTime endTime) {

    return pilotTripRepository.findByActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrue(startTime, endTime);
  }

  /**
   * An empty or null pilot list means no pilot filter, so trips of all pilots in the window are
   * returned.
   */
  @Override
  public List<PilotTrip> findTripsCompletedInBetweenForPilots(List<Long> pilotIds, DateTime startTime, DateTime endTime) {
    if (CollectionUtils.isEmpty(pilotIds)) {
      return findTripsCompletedInBetween(startTime, endTime);
    }
    return pilotTripRepository.findByPilotIdInAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrue(pilotIds, startTime, endTime);
  }

  /**
   * Looks up by id without an active check, so a soft-deleted trip is also returned.
   */
  @Override
  public Optional<PilotTrip> getById(Long pilotTripId) {

    return pilotTripRepository.findById(pilotTripId);
  }

  @Override
  public List<PilotTrip> getByIdIn(List<Long> pilotTripIds) {

    return pilotTripRepository.findByIdInAndIsActiveTrue(pilotTripIds);
  }

  /**
   * Returns the trip for an activity, building one through updatePilotTripHistory when the
   * activity has no trip id yet. Returns null when the activity is missing, when a linked trip id
   * has no row, or when an exception is thrown; the exception is only logged.
   */
  @Override
  public PilotTrip createPilotTripForActivityId(Long activityId) {

    PilotActivity activity = activityService.getById(activityId);
    if (activity == null) {
      return null;
    }
    log.info("Create pilot trip for activity id {}, status {}", activity.getId(), activity.getActivityStatus());
    try {
      if (activity.getPilotTripId() == null) {
        return tripHistoryService.updatePilotTripHistory(activity.getId(), activity);
      }
      Optional<PilotTrip> pilotTrip = getById(activity.getPilotTripId());
      return pilotTrip.isPresent() ? pilotTrip.get() : null;
    } catch (Exception e) {
      log.error("Exception e {}", e);
    }
    return null;
  }

  /**
   * Rebuilds trips one activity id at a time, in ascending id order. The list is sorted in place,
   * so it must be mutable and not null. A failure on one id is logged and the rest still run.
   */
  @Override
  public void updatePilotTripForActivities(List<Long> activities) {
    activities.sort(Long::compareTo);
    if (!CollectionUtils.isEmpty(activities)) {
      for (Long a : activities) {
        try {
          tripHistoryService.updatePilotTripHistory(a, null);
        } catch (Exception e) {
          log.error("Exception e {}", e);
        }
      }
    }
  }

  /**
   * Finds active COMPLETED activities that have no trip id yet and rebuilds trips for them.
   */
  @Override
  public void updateCompletedActivities() {

    List<PilotActivity> activities = pilotActivityRepository
      .findByActivityStatusInAndPilotTripIdIsNullAndIsActiveIsTrue(
        Collections.singletonList(
          ActivityStatus.COMPLETED
        )
      );
    updatePilotTripForActivities(activities.stream().map(pa -> pa.getId()).collect(Collectors.toList()));
  }

  /**
   * Reconciles a trip after one of its activities changes or is removed. Only activities linked to
   * a trip are handled. When the activity is updated and active and other completed activities
   * share the trip, the history is cut back and only this activity is rebuilt. Otherwise the whole
   * trip is soft-deleted and rebuilt from all its completed activities plus this one.
   */
  @Override
  public void updatePilotTripOnActivityDeleteOrUpdate(Long activityId, PilotActivity activity, Boolean isActivityUpdatedAndActive) {
    if (activity == null) {
      activity = activityService.getById(activityId);
    }
    if (activity != null && activity.getPilotTripId() != null) {
      PilotActivity a = activity;
      Long pilotTripId = activity.getPilotTripId();
      // Other completed activities on the same trip, ordered by completion time; the changed
      // activity itself is left out.
      List<PilotActivity> activitiesImpacted = activityService.getActivityByPilotTripId(pilotTripId).stream()
        .filter(x -> !(x.getId().equals(a.getId())))
        .filter(x -> x.getActivityStatus() == ActivityStatus.COMPLETED)
        .sorted(Comparator.comparing(PilotActivity::getActualCompletionTime))
        .collect(Collectors.toList()
        );
      List<Long> pilotActivityIdsImpacted = activitiesImpacted.stream().map(x -> x.getId()).collect(Collectors.toList());
      // Trip ids are cleared before the rebuild so the activity is unlinked from the trip again
      // when updatePilotTripHistory runs.
      if (isActivityUpdatedAndActive == true && !CollectionUtils.isEmpty(activitiesImpacted)) {
        updatePilotTripAndHistoryOnActivityUpdate(activity);
        //updation logic
        activityService.setPilotTripIdNullForActivityIds(Collections.singletonList(activity.getId()));
        updatePilotTripForActivities(Collections.singletonList(activity.getId()));
      } else {
        //delete of the activity
        pilotActivityIdsImpacted.add(activityId);
        deletePilotTrip(pilotTripId);
        activityService.setPilotTripIdNullForActivityIds(pilotActivityIdsImpacted);
        updatePilotTripForActivities(pilotActivityIdsImpacted);
      }
    }
  }

  /**
   * Cuts a trip's history back to where the updated activity starts. It clears the trip's end node
   * type, finds the first ON_TRIP_DRIVING or ON_TRIP_WAITING history, by id, that arrives at the
   * activity's start node, and deactivates every later history. For example, with histories 11 to
   * 15 and a match at 13, histories 14 and 15 are deactivated.
   */
  private void updatePilotTripAndHistoryOnActivityUpdate(PilotActivity activity) {
    log.info("updating instead of deleting the pilot trip wrt activity {}", activity);
    Optional<PilotTrip> pt = getById(activity.getPilotTripId());
    if (pt.isPresent()) {
      // Saved before the history walk, so this change persists even if the try block below fails.
      pt.get().setEndNodeType(null);
      pilotTripRepository.save(pt.get());
      List<PilotTripHistory> tripHistoryList = tripHistoryService.getPilotTripHistoryByTripId(pt.get().getId());
      tripHistoryList.sort(Comparator.comparing(PilotTripHistory::getId));
      try {
        // Stays 0 when no history matches, and then every history with a positive id is
        // deactivated.
        Long lastValidTripHistoryId = 0L;
        for (PilotTripHistory pth : tripHistoryList) {
          if (pth.getToLocationId().equals(activity.getStartNodeId())
            && pth.getToLocationType().equals(activity.getStartNodeType())
            &&
            (pth.getTransactionType().equals(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING)
              || pth.getTransactionType().equals(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_WAITING))) {
            lastValidTripHistoryId = pth.getId();
            break;
          }
        }
        Long finalLastValidTripHistoryId = lastValidTripHistoryId;
        log.info("valid final dTripHistoryId calculates to {} all further trip histories will be deleted", finalLastValidTripHistoryId);
        // Compares ids, which relies on the list having been sorted by id above.
        List<PilotTripHistory> pthList = tripHistoryList.stream().filter(
          x -> x.getId() > finalLastValidTripHistoryId
        ).collect(Collectors.toList());
        pthList.forEach(
          pth -> pth.setIsActive(Boolean.FALSE)
        );
        tripHistoryService.save(pthList);
      } catch (Exception e) {
        log.error("attempt to update PilotTrip And History On Activity Update failed", e);
      }
    }
  }

  /**
   * Soft-deletes an active trip: it deactivates the trip, removes its incentive and detention
   * bonus, and deactivates its histories. An absent or already inactive trip is left untouched, so
   * repeated calls have no further effect.
   */
  @Override
  public void deletePilotTrip(Long pilotTripId) {
    Optional<PilotTrip> pilotTrip = getById(pilotTripId);
    // The active check makes the payout and bonus removal below run at most once for a trip.
    if (pilotTrip.isPresent() && pilotTrip.get().getIsActive()) {
      pilotTrip.get().setIsActive(false);
      pilotTripRepository.save(pilotTrip.get());

      payoutEventGenerator.removeIncentive(pilotTripId);
      detentionBonusService.deleteNewDetentionBonusForDeletedTrip(pilotTripId);
      List<PilotTripHistory> histories = tripHistoryService.getPilotTripHistoryByTripId(pilotTripId);
      if (!CollectionUtils.isEmpty(histories)) {
        for (PilotTripHistory pth : histories) {
          pth.setIsActive(false);
        }
        tripHistoryService.save(histories);
      }
    }
  }

  /**
   * An empty or null id list returns an empty list without querying.
   */
  @Override
  public List<PilotTrip> getByDutyIdIn(List<Long> dutyIds) {

    if (CollectionUtils.isEmpty(dutyIds)) return new ArrayList<>();
    return pilotTripRepository.findByPilotDutyIdInAndIsActiveIsTrue(dutyIds);
  }

  /**
   * The result map only has pilots with at least one matching trip.
   */
  @Override
  public Map<Long, List<PilotTrip>> tripsTakenByPilotsOnThatDateWithMileageNotNull(DateTime startTime, DateTime endTime) {
    // get all trips completed in the range which have mileage rating not null, grouped by pilot
    List<PilotTrip> tripsTakenByAllPilotsOnThatDate =
        pilotTripRepository.findByActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndMileageRatingIsNotNull
            (startTime, endTime);
    return tripsTakenByAllPilotsOnThatDate.stream().collect(Collectors.groupingBy(PilotTrip::getPilotId));
  }

  @Override
  public List<PilotTrip> tripsTakenBySinglePilotDuringThatDateRangeWithMileageNotNull(Long pilotId, DateTime startTime, DateTime endTime) {

    // get all trips completed in the range which have mileage rating not null for a single pilot
    return pilotTripRepository.findByPilotIdAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndMileageRatingIsNotNull(
        pilotId, startTime, endTime);
  }

  @Override
  public Map<Long, List<PilotTrip>> tripsTakenByPilotsOnThatDateWithTatRatingNotNull(DateTime startTime, DateTime endTime) {

    // get all trips completed in the range which have tat/time performance rating not null, grouped by pilot
    List<PilotTrip> tripsTakenByAllPilotsOnThatDate =
        pilotTripRepository.findByActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndTimePerformanceGoodIsNotNull
            (startTime, endTime);
    return tripsTakenByAllPilotsOnThatDate.stream().collect(Collectors.groupingBy(PilotTrip::getPilotId));
  }

  @Override
  public List<PilotTrip> tripsTakenBySinglePilotDuringThatDateRangeWithTatRatingNotNull(Long pilotId, DateTime startTime, DateTime endTime) {

    // get all trips completed in the range which have time/tat performance rating not null for a single pilot
    return pilotTripRepository.findByPilotIdAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndTimePerformanceGoodIsNotNull(
        pilotId, startTime, endTime);
  }

  /**
   * Selects trips for bonus display. With a partial trip code, the listed ids are loaded and kept
   * if their manual or actual completion time lies strictly inside the date range, then narrowed
   * to the pilot when one is given. Without it, completed trips in the range are queried for the
   * pilot or for all pilots. Last, trips are kept only for users that the payout service accepts
   * under the filter.
   */
  @Override
  public List<PilotTrip> filterTrips(BonusTransactionFilter bonusFilter) {
    StopWatch stopWatch = new StopWatch("bonus display");
    List<PilotTrip> pilotTrips = new ArrayList<>();
    Long pilotId = bonusFilter.getPilotId();
    DateTime startDate = bonusFilter.getStartDate();
    DateTime endDate = bonusFilter.getEndDate();
    boolean isFiltered = false;

    stopWatch.start();
    // The code is split on commas and each part is parsed with Long.valueOf. A non-numeric part,
    // including one with a space such as " 2", throws NumberFormatException.
    if (bonusFilter.getPartialTripCode() != null) {
      List<Long> tripIds = Arrays.stream(bonusFilter.getPartialTripCode().split(","))
          .map(Long::valueOf).collect(Collectors.toList());
      pilotTrips = getByIdIn(tripIds);
      isFiltered = true;
    }
    if (!isFiltered) {
      List<Long> qryPilotIds = (pilotId == null) ? new ArrayList<>()
          : Collections.singletonList(pilotId);
      pilotTrips = findTripsCompletedInBetweenForPilots(qryPilotIds, startDate, endDate);
    } else {
      // Either completion time may qualify. For example, for a range from the 1st to the 8th, a
      // trip manually completed on the 9th but actually completed on the 5th is kept.
      pilotTrips = pilotTrips.stream()
          .filter(x -> (x.getManualCompletionTime() != null && x.getManualCompletionTime().isAfter(startDate) &&
              x.getManualCompletionTime().isBefore(endDate))
              || (x.getActualCompletionTime() != null && x.getActualCompletionTime().isAfter(startDate) &&
              x.getActualCompletionTime().isBefore(endDate))).collect(Collectors.toList());
      if (pilotId != null) {
        pilotTrips = pilotTrips.stream().filter(x -> x.getPilotId().equals(pilotId)).collect(Collectors.toList());
      }
    }
    stopWatch.stop();
    log.info("Time taken to filter user pilot trips:{}", stopWatch.getLastTaskTimeMillis());
    stopWatch.start();
    List<PilotTrip> retVal = new ArrayList<>();
    // Distinct pilot ids, so each user is checked once by the payout filter.
    List<Long> userIds = pilotTrips.stream().map(it -> it.getPilotId()).distinct().collect(Collectors.toList());
    try {
      // An empty result or a PrimeException gives an empty list; the exception is logged together
      // with the filter.
      List<Long> filteredUserList = pilotPayoutService
          .filterUsersByQueryFilterDetails(bonusFilter, userIds);
      if (CollectionUtils.isEmpty(filteredUserList)) {
        return retVal;
      }

      Set<Long> filteredUserListSet = new HashSet<>(filteredUserList);
      retVal = pilotTrips
          .stream()
          .filter(x -> filteredUserListSet.contains(x.getPilotId()))
          .collect(Collectors.toList());
    } catch (PrimeException e) {
      log.error("error encountered with filters {}", bonusFilter, e);
      return retVal;
    }
    stopWatch.stop();
    log.info("Time taken to filter user ids by bank filters inside filterTrips():{}", stopWatch.getLastTaskTimeMillis());
    return retVal;
  }

  /**
   * Finds the trip that takes the same vehicle onward from where this trip ended. It returns null
   * unless that next trip starts at this trip's end node. A match is returned when it ends at a
   * PITSTOP, when its duty is COMPLETED, or when its duty's first completed or in-progress
   * activity uses a different vehicle. It needs this trip's completion time and vehicle number.
   */
  public PilotTrip getNextTripOnSameVehicleForPilotTrip(PilotTrip pilotTrip) {

    if (pilotTrip != null && pilotTrip.getActualCompletionTime() != null && pilotTrip.getVehicleNumber() != null) {
      PilotTrip nextPilotTrip =
          pilotTripRepository.findByVehicleNumberAndIsActiveTrueAndActualStartTimeGreaterThanEqualOrderByActualStartTime(
              pilotTrip.getVehicleNumber(), pilotTrip.getActualCompletionTime().getMillis());

      // The start and end nodes are compared with equals, so the next trip must begin exactly
      // where this one ended.
      if (nextPilotTrip != null && pilotTrip.getEndNode().equals(nextPilotTrip.getStartNode())) {
        if (nextPilotTrip.getEndNodeType().equals(NodeType.PITSTOP)) {
          return nextPilotTrip;
        }

        // Reached only when the next trip does not end at a PITSTOP.
        PilotDuty activeDuty = dutyService.getActiveDuty(nextPilotTrip.getPilotDutyId());
        if (activeDuty.getDutyState().equals(PilotDutyState.COMPLETED)) {
          return nextPilotTrip;
        }

        List<PilotActivity> pilotActivities =
            activityService.getPilotActivitiesByDutyOrderByActualStartTime(nextPilotTrip.getPilotDutyId());

        // The activities come ordered by actual start time, so findFirst gives the earliest
        // COMPLETED or IN_PROGRESS one, despite the name lastActivity.
        Optional<PilotActivity> lastActivity = pilotActivities.stream()
            .filter(activity -> Arrays.asList(ActivityStatus.COMPLETED, ActivityStatus.IN_PROGRESS).contains(activity.getActivityStatus())
            ).findFirst();

        if (lastActivity.isPresent() && !nextPilotTrip.getVehicleNumber().equals(lastActivity.get().getVehicleNumber())) {
          return nextPilotTrip;
        }

      }
    }

    return null;
  }

  /**
   * Lists earlier trips on the same vehicle that ended where this trip starts. The candidates are
   * trips completed before this one, newest first, with count passed to the repository. The trip
   * itself is skipped, and the repository's order is kept.
   */
  @Override
  public List<PilotTrip> getPreviousTripsOnSameVehicleForPilotTrip(PilotTrip pilotTrip, Integer count) {
    List<PilotTrip> result = new ArrayList<>();
    if (pilotTrip != null && pilotTrip.getVehicleNumber() != null && pilotTrip.getActualCompletionTime() != null) {
      // A null count falls back to DEFAULT_PREVIOUS_PILOT_TRIPS_LIMIT, which is 10.
      count = (count == null) ? DEFAULT_PREVIOUS_PILOT_TRIPS_LIMIT : count;
      List<PilotTrip> trips =
          pilotTripRepository.findByVehicleNumberAndIsActiveAndActualCompletionTimeLessThanOrderByActualCompletionTimeDesc(
              pilotTrip.getVehicleNumber(), pilotTrip.getActualCompletionTime().getMillis(), count);

      trips = (trips != null) ? trips : new ArrayList<>();
      trips.stream().filter(x -> !x.getId().equals(pilotTrip.getId())).forEach(x -> {
        if (x.getEndNode().equals(pilotTrip.getStartNode())) {
          result.add(x);
        }
      });
    }
    return result;
  }

  /**
   * Builds a dash-joined sequence of hub codes, in completion order, for trips that touch
   * pitstops. The list is sorted in place by completion time. The first trip's start and each
   * trip's end are added when they are PITSTOPs. For example, H1→H2, H2→CWH, CWH→H3 gives
   * H1-H2-H3. A hub id missing from the hub map adds an empty code.
   */
  @Override
  public String getTripSequenceFromPilotTrips(List<PilotTrip> trips) {
    String result = "";
    if (!CollectionUtils.isEmpty(trips)) {
      trips.sort(Comparator.comparing(PilotTrip::getActualCompletionTime));
      List<Long> hubIdSequence = new ArrayList<>();
      IntStream.range(0, trips.size()).forEach(i -> {
        if (i == 0 && NodeType.PITSTOP.equals(trips.get(i).getStartNodeType())) {
          hubIdSequence.add(trips.get(i).getStartNodeId());
        }
        if (NodeType.PITSTOP.equals(trips.get(i).getEndNodeType())) {
          hubIdSequence.add(trips.get(i).getEndNodeId());
        }
      });
      // Looks up all hubs in one call for the whole id sequence.
      Map<Long, Hub> hubMap = hubService.getHubMap(hubIdSequence);
      result = hubIdSequence
          .stream()
          .map(x -> hubMap.containsKey(x) ? hubMap.get(x).getCode() : "")
          .collect(Collectors.joining("-"));
    }
    return result;
  }

  /**
   * Shortens the arrow-joined section when it has more than three stops. The first two stops and
   * the last are kept, and the rest are replaced by a count. For example, A->B->C->D->E becomes
   * A->B->(+2)->E; three or fewer stops are returned unchanged.
   */
  @Override
  public String getMinimisedSectionForPilotApp(List<PilotTrip> trips) {
    String tripSequence = getSectionForPilotApp(trips);

    List<String> tripSequenceList = Arrays.asList(tripSequence.split("->"));
    if (tripSequenceList.size() > 3) {
      String startingTripsNode = IntStream
          .range(0, 2)
          .mapToObj(tripSequenceList::get)
          .collect(Collectors.joining("->"));

      String lastTripNode = tripSequenceList.get(tripSequenceList.size() - 1);
      // The hidden count is size minus 3: two stops are kept at the start and one at the end.
      return startingTripsNode + "->(+" + (tripSequenceList.size() - 3) + ")->" + lastTripNode;
    }

    return tripSequence;
  }

  /**
   * Turns the dash-joined hub sequence into an arrow-joined one, so any dash inside a hub code
   * also becomes an arrow.
   */
  @Override
  public String getSectionForPilotApp(List<PilotTrip> trips) {
    return getTripSequenceFromPilotTrips(trips).replaceAll("-", "->");
  }

  /**
   * Builds a duty's expense journey report. It loads the duty's active trips and fetches a
   * cashless context for each trip id. Each context is wrapped with the duty id, and consecutive
   * matching expense entries are merged into journeys. Returns null when no contexts come back.
   */
  @Override
  public List<DutyExpenseJourneyReport> getTripContextFromDuty(Long dutyId) {
    log.info("Getting Expense report for duty {}", dutyId);
    // Get Trips for duty
    List<PilotTrip> pilotTrips = getByDutyIdIn(Collections.singletonList(dutyId));
    List<Long> tripIds = pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());
    // One call covers all trips of the duty; entries come from the returned map, so trips without
    // a context add nothing.
    Map<Long, CashlessTripContext> tripContextMap = expenseManagementService.getCashlessExpenseTripContext(tripIds);
    log.info("Trip Context From Pilot-Start Vnt, fetch trip contexts");
    List<TripContextPilotVntResponseDTO> resultList = new ArrayList<>();
    tripContextMap.forEach((x, y) -> resultList.add(new TripContextPilotVntResponseDTO(x, dutyId, y)));

    return getExpenseReport(resultList);

  }

  /**
   * Returns null, not an empty list, when there is no context, which callers of
   * getTripContextFromDuty receive as well.
   */
  private List<DutyExpenseJourneyReport> getExpenseReport(List<TripContextPilotVntResponseDTO> tripContextResponse) {
    if (CollectionUtils.isEmpty(tripContextResponse)) {
      log.info("Trip Context Pilot Vnt Response Dto is empty");
      return null;
    }

    List<DutyExpenseJourneyReport> journeyDetails = new ArrayList<>();
    tripContextResponse.forEach(x -> populateTripDetails(journeyDetails, x));
    return journeyDetails;
  }

  /**
   * Turns one trip context into journey rows. Detail entries are sorted in place by activity
   * sequence, and consecutive entries that equalsJourneyDetails treats as equal are merged. Each
   * finished row gets a sequence number starting at 1. For example, d1, d2 and d3 with d1 matching
   * d2 give row 1 from d1+d2 and row 2 from d3. Numbering restarts for each context.
   */
  private void populateTripDetails(List<DutyExpenseJourneyReport> journeyDetails, @Nullable TripContextPilotVntResponseDTO context) {
    int journeySequence = 1;
    DutyExpenseJourneyReport current = null;
    if (context == null) {
      return;
    }
    List<CashContextDetailDto> contextDetailDtos = context.getCashContextDetailDtos();
    // Merging depends on this order, since only neighbours are compared.
    contextDetailDtos.sort(Comparator.comparing(CashContextDetailDto::getActivitySequence, Long::compare));
    for (CashContextDetailDto dto : contextDetailDtos) {
      DutyExpenseJourneyReport other = new DutyExpenseJourneyReport(dto);

      if (current == null) {
        current = other;
      } else if (current.equalsJourneyDetails(other)) {
        current.mergeJourneyReport(other);
      } else {
        // The row is numbered only when a non-matching entry closes it, and the counter advances
        // afterwards.
        current.setJourneySequence((long) journeySequence);
        journeyDetails.add(current);
        current = other;
        journeySequence++;
      }
    }
    // The last open row is never closed inside the loop, so it is numbered and added here.
    if (null != current) {
      current.setJourneySequence((long) journeySequence);
      journeyDetails.add(current);
    }
  }

  /**
   * Resolves each pilot and start tracking id request to its trip, duty and cashless context.
   * Plans are fetched for the unique start ids, then the activities for those plans, and both are
   * narrowed to the requested pilots. Each request is matched through
   * getPilotStartVntPairToTripDutyIdMap, and contexts are fetched once for all matched trips.
   * Output follows request order, skipping unmatched requests and those whose activity has no trip
   * id.
   */
  @Override
  public List<TripContextPilotVntResponseDTO> getTripContextFromPilotAndStartVnts(
    List<TripContextPilotVntRequestDTO> pilotStartVntRequests
  ) {
    // An empty or null request list returns an immutable empty list without any lookups.
    if (CollectionUtils.isEmpty(pilotStartVntRequests)) {
      return Collections.emptyList();
    }
    log.info("Trip Context From Pilot-Start Vnt, pilotStartVntPairList size: {}", pilotStartVntRequests.size());
    Set<Long> queryPilotIds = pilotStartVntRequests.stream()
      .map(TripContextPilotVntRequestDTO::getPilotId)
      .collect(Collectors.toSet());
    List<PilotActivityPlan> allActivityPlans = activityPlanService
      .getActivityPlansForTrackingIdListAndStopSeq0(
        ListUtils.getUniqueMappedValues(pilotStartVntRequests, TripContextPilotVntRequestDTO::getStartVntId)
      );
    List<PilotActivity> allActivities = activityService.getActivitiesForPlans(allActivityPlans);
    if (CollectionUtils.isEmpty(allActivities)) {
      log.info("Trip Context From Pilot-Start Vnt, no activities");
      return Collections.emptyList();
    }
    log.info(
      "Trip Context From Pilot-Start Vnt, activities {}, plans {}",
      allActivities.size(),
      allActivityPlans.size()
    );
    // Plans were fetched by tracking id only, so activities of pilots not in the request are
    // dropped here, and then their plans with them.
    List<PilotActivity> filteredActivities = ListUtils
      .filterValues(allActivities, el -> queryPilotIds.contains(el.getPilotId()));
    List<Long> filteredActivityIds = ListUtils.getUniqueMappedValues(filteredActivities, PilotActivity::getId);
    List<PilotActivityPlan> filteredActivityPlans = ListUtils
      .filterValues(allActivityPlans, el -> filteredActivityIds.contains(el.getPilotActivityId()));
    log.info(
      "Trip Context From Pilot-Start Vnt, (after filtering) activities {}, plans {}",
      filteredActivities.size(),
      filteredActivityPlans.size()
    );
    // The map is keyed by the request object itself, so lookups below use that DTO's equals and
    // hashCode.
    Map<TripContextPilotVntRequestDTO, Pair<Long, Long>> pilotIdStartVntToTripDutyIdsMap =
      getPilotStartVntPairToTripDutyIdMap(
        pilotStartVntRequests,
        filteredActivities,
        filteredActivityPlans
      );

    List<TripContextPilotVntResponseDTO> resultList = new ArrayList<>();
    // Unique trip ids, so each context is fetched once even when several requests share a trip.
    List<Long> tripIds = ListUtils.getUniqueMappedValues(filteredActivities, PilotActivity::getPilotTripId);
    Map<Long, CashlessTripContext> tripContextMap = expenseManagementService
      .getCashlessExpenseTripContext(tripIds);
    log.info("Trip Context From Pilot-Start Vnt, fetch trip contexts");
    for (TripContextPilotVntRequestDTO requestDTO : pilotStartVntRequests) {
      if (!pilotIdStartVntToTripDutyIdsMap.containsKey(requestDTO)) {
        continue;
      }
      Pair<Long, Long> tripDutyPair = pilotIdStartVntToTripDutyIdsMap.get(requestDTO);
      Long tripId = tripDutyPair.getKey();
      Long dutyId = tripDutyPair.getValue();
      // A matched activity with no trip id gives no output row. The context may still be null when
      // the expense service returned none for that trip.
      if (null != tripId) {
        resultList.add(
          new TripContextPilotVntResponseDTO(
            requestDTO,
            tripId,
            dutyId,
            tripContextMap.get(tripId)
          )
        );
      }
    }
    log.info("Trip Context From Pilot-Start Vnt, resultMap size: {}", resultList.size());
    return resultList;
  }

  /**
   * Maps each request to the trip id and duty id of an activity that both belongs to the request's
   * pilot and has a plan at the request's start tracking id. When several activities match, the
   * first id returned by CommonUtils.intersection decides. Requests with no activities, no plans
   * or no shared activity are left out of the map.
   */
  private Map<TripContextPilotVntRequestDTO, Pair<Long, Long>> getPilotStartVntPairToTripDutyIdMap(
    List<TripContextPilotVntRequestDTO> pilotVntRequests,
    List<PilotActivity> activities,
    List<PilotActivityPlan> activityPlans
  ) {
    Map<TripContextPilotVntRequestDTO, Pair<Long, Long>> resultMap = new HashMap<>();
    Map<Long, List<PilotActivity>> pilotToActivitiesMap = ListUtils
      .groupBy(activities, PilotActivity::getPilotId);
    Map<Long, List<PilotActivityPlan>> vntToPlansMap = ListUtils
      .groupBy(activityPlans, PilotActivityPlan::getVehicleNodeTrackingId);
    // Collectors.toMap throws IllegalStateException on a repeated key, so the activities passed in
    // must have distinct ids.
    Map<Long, Pair<Long, Long>> activityIdToTripDutyPairMap = activities.stream().collect(
      Collectors.toMap(
        PilotActivity::getId,
        el -> new Pair<>(el.getPilotTripId(), el.getPilotDutyId())
      )
    );
    // Requests that are equal map to the same key, so a later one overwrites an earlier one with
    // the same result.
    for (TripContextPilotVntRequestDTO requestDTO : pilotVntRequests) {
      List<PilotActivity> pairActivities = pilotToActivitiesMap.get(requestDTO.getPilotId());
      List<PilotActivityPlan> pairActivityPlans = vntToPlansMap.get(requestDTO.getStartVntId());
      if (CollectionUtils.isEmpty(pairActivities) || CollectionUtils.isEmpty(pairActivityPlans)) {
        log.info("Trip Context From Pilot-Start Vnt, no activities, plans for {}", requestDTO);
        continue;
      }
      List<Long> pilotActivityIds = ListUtils.getUniqueMappedValues(pairActivities, PilotActivity::getId);
      List<Long> vntActivityIds = ListUtils.getUniqueMappedValues(pairActivityPlans, PilotActivityPlan::getPilotActivityId);
      // The shared ids are activities of this pilot that have a plan at this start tracking id.
      List<Long> commonActivityIds = CommonUtils.intersection(pilotActivityIds, vntActivityIds);
      if (!CollectionUtils.isEmpty(commonActivityIds)) {
        resultMap.put(requestDTO, activityIdToTripDutyPairMap.get(commonActivityIds.get(0)));
      }
    }
    return resultMap;
  }
}
