/*
 * Computes pilot detention allowances at client warehouses: loading, unloading and touching time
 * per stop, plus a WFL time on unloading rows, for a set of pilot trips. Trips are loaded in
 * batches and handled per vehicle, where duties, activities, active plans, vnts, next-trip
 * relations, VC waiting-time events and POD info are fetched. preprocessData builds one row per
 * valid plan, relevant cwh vnt and detention type, and fills its cwh in/out times from pilot
 * actions, PSE logs, vehicle GPS, VC events, a TAT fallback and duty caps. postProcessData splits
 * overlapping time between adjacent vnts, and calculateDetentionAllowance turns the final times
 * into millisecond amounts. The journey-to-VC-event map is edited in place by the split and
 * overlap steps and read again later, so the step order matters.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDetentionAllowanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.CwhDetentionTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.DestinationCwhPodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.GpsInOutTimestamps;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.NextTripRelationDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.TripNodeEventType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.NodeInOutInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDetentionNodeInOutInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionTimeSource;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.VariableBonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PseActionLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotDetentionCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.VariableBonusMasterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state besides injected services; each call builds its lookup maps locally and hands
 * them down the pipeline, so results depend on the arguments, the current time and what the
 * services return.
 */
@Service
public class PilotDetentionCalculationServiceImpl implements PilotDetentionCalculationService {

  private static final Logger log = LoggerFactory.getLogger(PilotDetentionCalculationServiceImpl.class);
  /**
   * Prefix that tags the pipeline's log lines for one calculation run, so a vehicle's progress and
   * failures can be followed in the logs.
   */
  private static final String DETENTION_CALCULATION_MARKER = "PILOT DETENTION CALCULATION";

  @Autowired
  private PilotTripHistoryService tripHistoryService;
  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired
  private ActivityPlanService activityPlanService;
  @Autowired
  private ActivityService activityService;
  @Autowired
  private PilotActionService pilotActionService;
  @Autowired
  private PseActionLogRepository pseActionLogRepository;
  @Autowired
  private DutyService dutyService;
  @Autowired
  private VehicleInternalService vehicleInternalService;
  @Autowired
  private PilotTripService tripService;
  @Autowired
  private ClientWarehouseService clientWarehouseService;
  @Autowired
  private HopPolylineService hopPolylineService;
  @Autowired
  private VariableBonusMasterService variableBonusMasterService;

  /**
   * Suffix appended to a final cwh in/out source when correctOverlapCases moves that boundary to
   * an overlap midpoint, e.g. "VC" becomes "VC_WITH_OVERLAP_ADJUSTMENT"; checks that use contains
   * on a source still match the base name.
   */
  private static final String overlapAdjusment = "_WITH_OVERLAP_ADJUSTMENT";

  /**
   * This method walks back through the next trip relations, at most 10 steps, until a relation of journey type TRIP is found,
   * and returns its journey id.
   */
  private Long getPreviousJourneyIdFromNextTripRelationMapForJourneyId(Long journeyId,
      Map<Long, NextTripRelationDto> nextJourneyIdToNextTripRelationMap) {
    Long previousTripId = null;
    // The map is keyed by next journey id, so get(journeyId) yields the relation leading into this
    // journey, and its getJourneyId is the predecessor. Example: map[T3] has journeyId N2 of type
    // NON_TRIP and map[N2] has journeyId T1 of type TRIP; the loop steps once and T1 is returned.
    NextTripRelationDto rel = nextJourneyIdToNextTripRelationMap.get(journeyId);
    int i = 0;
    while (rel != null && rel.getJourneyType() != JourneyType.TRIP && i < 10) {
      rel = nextJourneyIdToNextTripRelationMap.get(rel.getJourneyId());
      i++;
    }
    // When no relation leads into the journey, or the chain breaks before a TRIP is met, null is
    // returned and callers treat the journey as having no previous trip.
    if (rel != null) {
      previousTripId = rel.getJourneyId();
    }
    return previousTripId;
  }

  /**
   * Entry point that returns allowances only for the given pilot trips; earlier trips loaded as
   * context are dropped before returning. A null or empty list gives an empty result.
   */
  @Override
  public List<PilotPayoutDetentionAllowance> generateDetentionAllowanceForPilotTripIds(List<Long> pilotTripIds) {
    List<PilotPayoutDetentionAllowance> result = new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotTripIds)) {
      // One timestamp for the whole call, so every vehicle uses the same moment for the active
      // bonus-master lookup and as the end of its next-trip relation window.
      DateTime now = DateTime.now();
      log.info("{}: Calculating pilot detention for trip ids of size {}", DETENTION_CALCULATION_MARKER,
          pilotTripIds.size());
      List<PilotTrip> completeTrips = new ArrayList<>();
      // Duplicate ids are removed first, then trips are fetched in chunks of at most 5000 ids per
      // getByIdIn call.
      List<List<Long>> pilotTripIdBatches = ListUtils
          .getChunkList(pilotTripIds.stream().distinct().collect(Collectors.toList()), 5000);
      pilotTripIdBatches.forEach(pilotTripIdBatch -> {
        List<PilotTrip> trips = tripService.getByIdIn(pilotTripIdBatch);
        completeTrips.addAll(trips);
      });
      // Trips are grouped by vehicle number because vnts, relations and overlaps are resolved per
      // vehicle. A trip with a null vehicle number makes groupingBy throw here, outside the
      // per-vehicle try, and fails the whole call.
      Map<String, List<PilotTrip>> vehicleToPilotTripsMap =
          completeTrips.stream().collect(Collectors.groupingBy(PilotTrip::getVehicleNumber));
      vehicleToPilotTripsMap.forEach((vehicleNumber, pilotTrips) -> {
        // Each vehicle runs in its own try, so an exception (for example no vnts, or an unknown
        // bonus type) drops only that vehicle's allowances while the other vehicles are still
        // returned.
        try {
          result.addAll(generateDetentionAllowanceForPilotTripIdsOfVehicle(pilotTrips, vehicleNumber, now));
        } catch (Exception ex) {
          log.error("{}: Exception experienced while calculating detention for vehicle {} ", DETENTION_CALCULATION_MARKER,
              vehicleNumber, ex);
        }
      });
    }
    return result;
  }

  /**
   * Runs the whole pipeline for one vehicle. Trips on the same vehicle before the earliest
   * completed requested trip are added as context, so a loading stop can borrow the previous
   * trip's unloading out time. The final filter keeps only allowances of the requested trips.
   * Returns an empty list when there are no trips or no active bonus masters.
   */
  private List<PilotPayoutDetentionAllowance> generateDetentionAllowanceForPilotTripIdsOfVehicle(
      List<PilotTrip> pilotTrips, String vehicleNumber, DateTime now) {
    List<PilotPayoutDetentionAllowance> detentionAllowances = new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotTrips)) {
      log.info("{}: Calculating detention for vehicle number:{}", DETENTION_CALCULATION_MARKER, vehicleNumber);
      List<PilotTrip> completeTrips = new ArrayList<>();
      // Only completed trips are considered; if none has a completion time, no earlier trips are
      // fetched and only the given trips are used.
      PilotTrip earliestTripOnVehicle = pilotTrips.stream().filter(x -> x.getActualCompletionTime() != null)
          .min(Comparator.comparing(PilotTrip::getActualCompletionTime)).orElse(null);
      if (earliestTripOnVehicle != null) {
        completeTrips.addAll(tripService.getPreviousTripsOnSameVehicleForPilotTrip(earliestTripOnVehicle, null));
      }
      completeTrips.addAll(pilotTrips);
      // Duty ids are collected from all trips, including the context trips, so the duty caps can
      // also find the duties of context-trip rows.
      List<PilotDuty> duties = dutyService
          .getPilotDutiesById(new ArrayList<>(completeTrips.stream().map(PilotTrip::getPilotDutyId).collect(Collectors.toSet())));
      List<PilotActivity> activities = activityService.getPilotActivitiesByDutyIdIn(duties.stream().map(PilotDuty::getId).collect(Collectors.toList()));
      List<Long> pilotActivityIds = activities.stream().map(PilotActivity::getId)
          .collect(Collectors.toList());
      List<PilotActivityPlan> activityPlans = activityPlanService.findAllActivePlanByPilotActivityIdIn(pilotActivityIds);
      // Plans without a vnt id are left out of the vnt lookup.
      Set<Long> vntIds = activityPlans.stream().filter(x -> x.getVehicleNodeTrackingId() != null)
          .map(PilotActivityPlan::getVehicleNodeTrackingId).collect(Collectors.toSet());
      List<VehicleNodeTrackingIdJourneyIdDto> vehicleNodeTrackingIdJourneyIdDtos =
          vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(new ArrayList<>(vntIds));
      log.info("{}: vnt size {}", DETENTION_CALCULATION_MARKER, vehicleNodeTrackingIdJourneyIdDtos.size());
      // Mapped vnts are split by journey type because tracking info is fetched with separate TRIP
      // and NON_TRIP id lists; other journey types are dropped.
      List<Long> tripIds = vehicleNodeTrackingIdJourneyIdDtos.stream()
          .filter(x -> x.getJourneyType().equals(JourneyType.TRIP)).map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId)
          .distinct().collect(Collectors.toList());
      List<Long> nonTripIds = vehicleNodeTrackingIdJourneyIdDtos.stream()
          .filter(x -> x.getJourneyType().equals(JourneyType.NON_TRIP))
          .map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId).distinct().collect(Collectors.toList());
      // Tracking rows of other vehicle numbers are discarded, so later steps see only this
      // vehicle's stops; a row with a null vehicle number throws here.
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackingDtosFinal =
          vehicleTrackingTriggerService.getVehicleTrackingInfoByJourneyIds(tripIds,
              nonTripIds).stream().filter(x -> x.getVehicleNumber().equals(vehicleNumber)).collect(Collectors.toList());
      log.info("{}: vnt size {}", DETENTION_CALCULATION_MARKER, vehicleNodeTrackingIdJourneyIdDtos.size());
      // Only TRIP journeys that survived the vehicle filter are asked for VC waiting-time events
      // and POD info.
      List<Long> filteredTripIds = vehicleNodeTrackingDtosFinal.stream()
          .filter(x -> x.getJourneyType().equals(JourneyType.TRIP))
          .map(VehicleNodeTrackingDetentionAllowanceDto::getJourneyId).distinct()
          .collect(Collectors.toList());
      // The earliest vnt creation time starts the next-trip relation window. When no vnt is left,
      // get() throws NoSuchElementException and the caller logs and skips this vehicle.
      DateTime vehicleNodeTrackingCreatedTime =
          vehicleNodeTrackingDtosFinal.stream()
              .sorted(Comparator.comparing(VehicleNodeTrackingDetentionAllowanceDto::getCreatedTimestamp))
              .findFirst().get().getCreatedTimestamp();
      // The relation window runs from that earliest creation time up to the run's shared now.
      List<NextTripRelationDto> nextTripRelationDtos = vehicleTrackingTriggerService.
          getNextTripRelationsBetweenForVehicle(
              vehicleNodeTrackingCreatedTime.getMillis(), now.getMillis(), vehicleNumber);
      // Keyed by the predecessor journey id, which the split step uses to walk forward; toMap
      // throws IllegalStateException if two relations share a journey id.
      Map<Long, NextTripRelationDto> journeyIdToNextTripRelationMap =
          nextTripRelationDtos.stream().collect(Collectors.toMap(NextTripRelationDto::getJourneyId, x -> x));
      log.info("{}: ntr size {}", DETENTION_CALCULATION_MARKER, nextTripRelationDtos.size());
      List<CwhDetentionTimeDto> tripNodeWaitingTimeDtos =
          vehicleTrackingTriggerService.getDestinationCwhWaitingTimeInfo(filteredTripIds);
      // Lists in this map are changed in place later: combined loading-and-unloading events are
      // replaced by split events, loading halves may be added under the next trip's id, and ignore
      // lists are merged during overlap correction.
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap =
          tripNodeWaitingTimeDtos.stream()
              .collect(Collectors.groupingBy(CwhDetentionTimeDto::getJourneyId));
      log.info("{}: vc size {}", DETENTION_CALCULATION_MARKER, tripNodeWaitingTimeDtos.size());
      List<DestinationCwhPodUploadInfoDto> podUploadInfo =
          vehicleTrackingTriggerService.getDestinationCwhUploadPodInfo(filteredTripIds);
      // One POD record per trip id; when several share a trip id, the last one read wins.
      Map<Long, DestinationCwhPodUploadInfoDto> journeyIdToPodUploadInfo = new HashMap<>();
      podUploadInfo.stream().forEach(x -> {
        journeyIdToPodUploadInfo.put(x.getTripId(), x);
      });
      log.info("{}: pod size {}", DETENTION_CALCULATION_MARKER, podUploadInfo.size());
      // Warehouses are loaded for every cwh node in the plans, since the fallback and TAT checks
      // read each row's cwh location accuracy and responsible hub.
      List<Long> cwhIds = activityPlans.stream().filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
          .map(x -> x.getNodeId()).distinct().collect(Collectors.toList());
      Map<Long, ClientWarehouse> cwhMap = clientWarehouseService.getCwhMapByIds(cwhIds);
      // With no active bonus master nothing is calculated for the vehicle, even though all the
      // data above was already fetched.
      List<VariableBonusMaster> variableBonusMasters =
          variableBonusMasterService.getAllActiveVariableBonusList(now.getMillis());
      if (CollectionUtils.isEmpty(variableBonusMasters)) {
        return detentionAllowances;
      }
      // Bonus types are turned into DetentionType with valueOf, so an unknown name throws and the
      // vehicle is skipped. WFL is removed, so rows are built only for the other types; WFL time
      // is filled on unloading rows in calculateDetentionAllowance.
      List<DetentionType> detentionBonusTypes =
          variableBonusMasters.stream().map(VariableBonusMaster::getBonusType).map(DetentionType::valueOf)
              .distinct().collect(Collectors.toList());
      detentionBonusTypes.remove(DetentionType.WFL);
      // The order is fixed: preprocessing sets final in/out times, overlap correction adjusts them
      // between adjacent stops, and only then are detention amounts computed from the adjusted
      // times.
      detentionAllowances = preprocessData(vehicleNodeTrackingDtosFinal, journeyIdToNextTripRelationMap,
          activityPlans, journeyIdToPodUploadInfo, journeyIdToTripNodeWaitingTimesMap, activities, duties,
          cwhMap, completeTrips, detentionBonusTypes);
      detentionAllowances = postProcessData(detentionAllowances, vehicleNodeTrackingDtosFinal,
          journeyIdToTripNodeWaitingTimesMap);
      // Context trips fetched above produce rows too; those rows are dropped after calculation so
      // only the requested pilot trips are returned.
      Set<Long> pilotTripIdSet =
          pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toSet());
      detentionAllowances = calculateDetentionAllowance(detentionAllowances,
          vehicleNodeTrackingDtosFinal, journeyIdToTripNodeWaitingTimesMap, activities,
          activityPlans).stream().filter(x -> pilotTripIdSet.contains(x.getPilotTripId()))
          .collect(Collectors.toList());
    }
    return detentionAllowances;
  }

  /**
   * Picks the cwh vnts of one trip that a detention type covers. Cwh stops are sorted by stop
   * sequence; the first cwh's node is the loading cwh, the last one's the unloading cwh, and all
   * other cwh nodes are touching. Example: stops A(1), B(2), A(3), C(4) give LOADING A(1) and
   * A(3), UNLOADING C(4), TOUCHING B(2). With fewer than two cwh stops, or any other detention
   * type, the list is empty; if first and last cwh are the same node, loading and unloading return
   * the same vnts.
   */
  public List<VehicleNodeTrackingDetentionAllowanceDto> getVntsByDetentionType(
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts, DetentionType detentionType) {
    List<VehicleNodeTrackingDetentionAllowanceDto> relevantVnts = new ArrayList<>();
    List<VehicleNodeTrackingDetentionAllowanceDto> cwhs =
        vnts.stream().filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
            .sorted(Comparator.comparing(x -> x.getStopSequence())).collect(Collectors.toList());
    if (cwhs.size() > 1) {
      Long loadingCwhId = cwhs.get(0).getNodeId();
      Long unloadingCwhId = cwhs.get(cwhs.size() - 1).getNodeId();
      switch (detentionType) {
        case LOADING:
          relevantVnts = cwhs.stream().filter(x -> x.getNodeId().equals(loadingCwhId)).collect(Collectors.toList());
          break;
        case UNLOADING:
          relevantVnts = cwhs.stream().filter(x -> x.getNodeId().equals(unloadingCwhId)).collect(Collectors.toList());
          break;
        case TOUCHING:
          relevantVnts = cwhs.stream().filter(x -> !x.getNodeId().equals(loadingCwhId) &&
              !x.getNodeId().equals(unloadingCwhId)).collect(Collectors.toList());
          break;
      }
    } else if (cwhs.size() > 0) {
      log.warn("{}: Only one cwh present in vnt list for journey id: {}", DETENTION_CALCULATION_MARKER, cwhs.get(0).getJourneyId());
    }
    return relevantVnts;
  }

  /**
   * This method returns the allowances by iterating on the trip vnts for each detention type, then fills in their cwh in/out
   * times and pod upload info.
   */
  private List<PilotPayoutDetentionAllowance> preprocessData(List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackingDtos,
      Map<Long, NextTripRelationDto> journeyIdToNextTripRelationMap, List<PilotActivityPlan> activityPlanList,
      Map<Long, DestinationCwhPodUploadInfoDto> journeyIdToPodUploadInfo,
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap,
      List<PilotActivity> activities, List<PilotDuty> duties, Map<Long, ClientWarehouse> cwhMap,
      List<PilotTrip> pilotTrips, List<DetentionType> detentionTypes) {

    // Cutoff at today's midnight in IST: isValidPilotDetention keeps only stops whose departure,
    // close or out time is before it, so stops finished today get no row in this run.
    Long vcDataGenerationTimestamp = DateTime.now().withZone(ChronosConstants.IST).withTimeAtStartOfDay().getMillis();
    // Used only for the completion log line; null when there are no vnts.
    String vehicleNumber = !CollectionUtils.isEmpty(vehicleNodeTrackingDtos) ? vehicleNodeTrackingDtos.get(0).getVehicleNumber() : null;
    Map<Long, List<VehicleNodeTrackingDetentionAllowanceDto>> tripIdToVntsMap = vehicleNodeTrackingDtos.stream()
        .collect(Collectors.groupingBy(VehicleNodeTrackingDetentionAllowanceDto::getJourneyId));
    Map<Long, List<PilotActivityPlan>> vntIdToPlansMap = activityPlanList.stream()
        .filter(x -> x.getVehicleNodeTrackingId() != null).collect(Collectors.groupingBy(PilotActivityPlan::getVehicleNodeTrackingId));
    Map<Long, PilotActivity> activityMap =
        activities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    Map<Long, PilotDuty> dutyMap = duties.stream().collect(Collectors.toMap(PilotDuty::getId, x -> x));
    List<PilotPayoutDetentionAllowance> pilotDetentionWithBasicInfoList = new ArrayList<>();

    // Iterates a copy of the trip ids. Each group holds one journey, so the first vnt's journey
    // type stands for the group, and NON_TRIP journeys get no rows.
    for (Long tripId : new ArrayList<>(tripIdToVntsMap.keySet())) {
      VehicleNodeTrackingDetentionAllowanceDto vnt = tripIdToVntsMap.get(tripId).get(0);
      if (vnt.getJourneyType().equals(JourneyType.NON_TRIP)) {
        continue;
      }
      log.info("{}: create detentions for vehicle journey id: {}", DETENTION_CALCULATION_MARKER, tripId);
      // For each detention type, the trip's cwh vnts are filtered by getVntsByDetentionType and
      // one row is made per valid linked plan.
      detentionTypes.stream().forEach(detentionType -> pilotDetentionWithBasicInfoList.addAll(
          getPilotDetentionsWithBasicInfoForVnts(tripIdToVntsMap.get(tripId), vntIdToPlansMap, activityMap, tripId, detentionType,
              vcDataGenerationTimestamp)));
    }
    // Combined events are collected into a separate list first because the split step removes from
    // and adds to the very lists held by the map; doing that while streaming over those lists
    // could fail with ConcurrentModificationException.
    List<CwhDetentionTimeDto> loadingAndUnloadingEvents = journeyIdToTripNodeWaitingTimesMap.values().stream().flatMap(Collection::stream)
        .filter(x -> x.getEventType() != null && x.getEventType().equals(TripNodeEventType.STOPPED_AT_LOADING_AND_UNLOADING.name()))
        .collect(Collectors.toList());
    for (CwhDetentionTimeDto dto : loadingAndUnloadingEvents) {
      splitLoadingAndUnloadingAndReturnUnloadingInfo(journeyIdToTripNodeWaitingTimesMap, dto, journeyIdToNextTripRelationMap);
    }
    // Non-VC sources give the first in/out times, then the split VC events refine them per
    // journey.
    List<PilotPayoutDetentionAllowance> pilotDetentionList =
        populateCwhInOutTimestampsForPilotDetentions(pilotDetentionWithBasicInfoList, vehicleNodeTrackingDtos, activities,
            activityPlanList, journeyIdToTripNodeWaitingTimesMap, journeyIdToPodUploadInfo);

    // The fallback runs after VC mapping because it only replaces in times whose source is judged
    // unreliable for the cwh's location accuracy.
    calculateUsingFallbackApproach(cwhMap, pilotDetentionList, pilotTrips, activityPlanList, activities, vehicleNodeTrackingDtos,
        new ArrayList<>(journeyIdToNextTripRelationMap.values()), duties);
    // populateFinalCwhInOutTimeInfo copies the in time into the final in time and picks the final
    // out time; both caps work on those final fields, so they must run after it.
    populateFinalCwhInOutTimeInfo(pilotDetentionList, cwhMap);
    applyUpperCapOnCwhOutTime(pilotDetentionList, activities, dutyMap);
    applyLowerCapOnCwhInTime(pilotDetentionList, activities, dutyMap);
    log.info("{}: Completed pre-processing for vehicle number {}", DETENTION_CALCULATION_MARKER, vehicleNumber);
    return pilotDetentionList;
  }

  /**
   * For each vnt the type covers, makes one row per plan linked to that vnt that passes
   * isValidPilotDetention, so two plans on one vnt give two rows. Each plan is wrapped in its own
   * try, so a bad plan drops only its own row.
   */
  List<PilotPayoutDetentionAllowance> getPilotDetentionsWithBasicInfoForVnts(
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts, Map<Long, List<PilotActivityPlan>> vntIdToPlansMap,
      Map<Long, PilotActivity> activityMap,
      Long tripId, DetentionType detentionType, Long vcDataGenerationTimestamp) {
    List<PilotPayoutDetentionAllowance> pilotDetentionWithBasicInfoList = new ArrayList<>();
    List<VehicleNodeTrackingDetentionAllowanceDto> relevantVnts = getVntsByDetentionType(vnts, detentionType);
    for (VehicleNodeTrackingDetentionAllowanceDto vnt : relevantVnts) {
      if (vntIdToPlansMap.containsKey(vnt.getId())) {
        for (PilotActivityPlan pap : vntIdToPlansMap.get(vnt.getId())) {
          try {
            // Validity is checked per plan because it depends on the plan's pilot role as well as
            // on the vnt's timestamps.
            if (isValidPilotDetention(pap.getPilotRole(), detentionType, vnt, vcDataGenerationTimestamp)) {
              String detentionStatus = getDetentionEventType(detentionType, vnt, relevantVnts);
              PilotPayoutDetentionAllowance pilotDetention =
                  createDetentionAllowanceRecordWithBasicInfo(detentionStatus, vnt.getId(), tripId, activityMap.get(pap.getPilotActivityId()),
                      pap);
              pilotDetentionWithBasicInfoList.add(pilotDetention);
            }
          } catch (Exception ex) {
            log.error("{}: Exception thrown for pilot trip id={}, vnt id={}", DETENTION_CALCULATION_MARKER,
                activityMap.get(pap.getPilotActivityId()).getPilotTripId(), vnt.getId(), ex);
          }
        }
      }
    }
    return pilotDetentionWithBasicInfoList;
  }

  /**
   * Rejects DRY_RUN plans and stops not finished before the cutoff: LOADING needs a departure
   * time, UNLOADING a closed time and TOUCHING an actual out time, each strictly before
   * vcDataGenerationTimestamp. Example: with the cutoff at today 00:00 IST, an unloading closed
   * yesterday 23:50 passes, while one closed today 00:10 or never closed fails. A null role
   * throws, which the caller's per-plan catch absorbs.
   */
  boolean isValidPilotDetention(PilotRole pilotRole, DetentionType detentionType, VehicleNodeTrackingDetentionAllowanceDto vnt,
      Long vcDataGenerationTimestamp) {
    boolean result = true;
    if (pilotRole.equals(PilotRole.DRY_RUN)) {
      result = false;
    }
    if (detentionType.equals(DetentionType.LOADING) && (
        vnt.getDepartureTimestamp() == null || !vnt.getDepartureTimestamp().isBefore(vcDataGenerationTimestamp))) {
      result = false;
    }
    if (detentionType.equals(DetentionType.UNLOADING) && (
        vnt.getClosedTimestamp() == null || !vnt.getClosedTimestamp().isBefore(vcDataGenerationTimestamp))) {
      result = false;
    }
    if (detentionType.equals(DetentionType.TOUCHING) && (
        vnt.getActualOutTimestamp() == null || !vnt.getActualOutTimestamp().isBefore(vcDataGenerationTimestamp))) {
      result = false;
    }

    return result;
  }

  /**
   * Builds the running status stored on the row. For LOADING and UNLOADING only the highest stop
   * sequence among the relevant vnts counts as the successful visit, and earlier visits get
   * "_FAILURE". Example: loading vnts at sequence 1 and 3 give STOPPED_AT_LOADING_FAILURE and
   * STOPPED_AT_LOADING. TOUCHING has no failure form, and any other type yields an empty string.
   */
  private String getDetentionEventType(DetentionType detentionType, VehicleNodeTrackingDetentionAllowanceDto vnt,
      List<VehicleNodeTrackingDetentionAllowanceDto> relevantVnts) throws PrimeException {
    String eventType;
    if (vnt == null || CollectionUtils.isEmpty(relevantVnts)) {
      throw new PrimeException("Vehicle Node Tracking cannot be null");
    }
    switch (detentionType) {
      case LOADING:
        eventType = "STOPPED_AT_LOADING";
        if (vnt.getStopSequence() < getSuccessfulLoadingUnloadingVntStopSequence(relevantVnts)) {
          eventType = eventType + "_FAILURE";
        }
        break;
      case UNLOADING:
        eventType = "STOPPED_AT_UNLOADING";
        if (vnt.getStopSequence() < getSuccessfulLoadingUnloadingVntStopSequence(relevantVnts)) {
          eventType = eventType + "_FAILURE";
        }
        break;
      case TOUCHING:
        eventType = "STOPPED_AT_TOUCHING";
        break;
      default:
        eventType = "";
    }
    return eventType;
  }

  /**
   * Highest stop sequence in the list, or null for an empty list; getDetentionEventType rejects
   * empty lists before calling it.
   */
  private Integer getSuccessfulLoadingUnloadingVntStopSequence(List<VehicleNodeTrackingDetentionAllowanceDto> vnts) {
    Integer result = null;
    if (!CollectionUtils.isEmpty(vnts)) {
      result = vnts.stream().max(Comparator.comparing(VehicleNodeTrackingDetentionAllowanceDto::getStopSequence)).get().getStopSequence();
    }
    return result;
  }

  /**
   * Only identity fields are set here; in/out times, POD data and amounts are filled by later
   * steps. The pilot and pilot trip come from the activity and the cwh id from the plan's node; a
   * missing activity throws and the caller drops the row.
   */
  private PilotPayoutDetentionAllowance createDetentionAllowanceRecordWithBasicInfo(String runningStatus,
      Long relevantVntId, Long tripId, PilotActivity pilotActivity, PilotActivityPlan relevantPlan) {
    PilotPayoutDetentionAllowance newRecord = new PilotPayoutDetentionAllowance();
    newRecord.setPilotId(pilotActivity.getPilotId());
    newRecord.setPilotTripId(pilotActivity.getPilotTripId());
    newRecord.setTripId(tripId);
    newRecord.setTripRunningStatus(runningStatus);
    newRecord.setVehicleNodeTrackingId(relevantVntId);
    newRecord.setPilotRole(relevantPlan.getPilotRole());
    newRecord.setPilotActivityPlanId(relevantPlan.getId());
    newRecord.setCwhId(relevantPlan.getNodeId());
    return newRecord;
  }

  /**
   * 1) This method calculates loading and unloading info for a cwh vnt from single loadingAndUnloading vnt 2) Returns only
   * the unloading event's cwh detention time dto
   */
  CwhDetentionTimeDto splitLoadingAndUnloadingAndReturnUnloadingInfo(
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap, CwhDetentionTimeDto cwhDetentionTimeDto,
      Map<Long, NextTripRelationDto> journeyIdToNextTripRelationMap) {
    if (cwhDetentionTimeDto != null && cwhDetentionTimeDto.getEventType() != null && cwhDetentionTimeDto.getEventType()
        .equals(TripNodeEventType.STOPPED_AT_LOADING_AND_UNLOADING.name())) {
      // Without a GPS list the event is returned as is and stays in the map under its combined
      // event type.
      if (cwhDetentionTimeDto.getCwhGpsInOutTimeList() == null) {
        return cwhDetentionTimeDto;
      }
      Long journeyId = cwhDetentionTimeDto.getJourneyId();
      // Follows relations forward over NON_TRIP successors, so the loading half lands on the next
      // TRIP and not on an intervening non-trip journey. Example: T1 followed by N1 (NON_TRIP)
      // followed by T2 gives nextTripId T2.
      while (journeyIdToNextTripRelationMap.containsKey(journeyId) && journeyIdToNextTripRelationMap.get(journeyId).getNextJourneyType().equals(
          JourneyType.NON_TRIP)) {
        journeyId = journeyIdToNextTripRelationMap.get(journeyId).getNextJourneyId();
      }
      Long nextTripId =
          journeyIdToNextTripRelationMap.containsKey(journeyId) ? journeyIdToNextTripRelationMap.get(journeyId).getNextJourneyId() : null;
      if (nextTripId == null) {
        log.warn("No next trip of journey type TRIP present for journey id={}", journeyId);
      }
      int size = cwhDetentionTimeDto.getCwhGpsInOutTimeList().size();
      List<GpsInOutTimestamps> unloadingList = new ArrayList<>();
      List<GpsInOutTimestamps> loadingList = new ArrayList<>();
      // Midpoint of the whole stay, taken from the first entry's in time and the last entry's out
      // time, so the list must be non-empty and in time order. Example: first in 10:00 and last
      // out 14:00 give 12:00; 10:00–11:00 goes to unloading, 11:30–12:30 splits into 11:30–12:00
      // unloading and 12:00–12:30 loading, and 13:00–14:00 goes to loading. An interval starting
      // exactly at the midpoint counts as loading.
      DateTime mid = cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(size - 1).getGpsOutTimestamp()
          .minus((cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(size - 1).getGpsOutTimestamp().getMillis()
              - cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(0).getGpsInTimeStamp().getMillis()) / 2);
      for (GpsInOutTimestamps gps : cwhDetentionTimeDto.getCwhGpsInOutTimeList()) {
        if (gps.getGpsInTimeStamp().isBefore(mid)) {
          if (gps.getGpsOutTimestamp().isBefore(mid)) {
            unloadingList.add(new GpsInOutTimestamps(gps.getGpsInTimeStamp(), gps.getGpsOutTimestamp()));
          } else {
            unloadingList.add(new GpsInOutTimestamps(gps.getGpsInTimeStamp(), mid));
            loadingList.add(new GpsInOutTimestamps(mid, gps.getGpsOutTimestamp()));
          }
        } else {
          loadingList.add(new GpsInOutTimestamps(gps.getGpsInTimeStamp(), gps.getGpsOutTimestamp()));
        }
      }
      // The combined event is removed from its own journey's list and replaced by the unloading
      // half, which keeps that journey's cwh ids and ignore list.
      journeyIdToTripNodeWaitingTimesMap.get(cwhDetentionTimeDto.getJourneyId()).remove(cwhDetentionTimeDto);
      CwhDetentionTimeDto unloadingInfo =
          CwhDetentionTimeDto.builder().journeyId(cwhDetentionTimeDto.getJourneyId()).cwhGpsInOutTimeList(unloadingList)
              .cwhIdsInfo(cwhDetentionTimeDto.getCwhIdsInfo()).ignoreGpsInOutTimeList(cwhDetentionTimeDto.getIgnoreGpsInOutTimeList())
              .eventType(TripNodeEventType.STOPPED_AT_UNLOADING.name()).build();
      journeyIdToTripNodeWaitingTimesMap.get(cwhDetentionTimeDto.getJourneyId()).add(unloadingInfo);
      // With no next trip the loading half is discarded and only the unloading half remains.
      if (nextTripId != null) {
        CwhDetentionTimeDto loadingInfo = CwhDetentionTimeDto.builder().journeyId(nextTripId).cwhGpsInOutTimeList(loadingList)
            .cwhIdsInfo(cwhDetentionTimeDto.getCwhIdsInfo()).ignoreGpsInOutTimeList(cwhDetentionTimeDto.getIgnoreGpsInOutTimeList())
            .eventType(TripNodeEventType.STOPPED_AT_LOADING.name()).build();
        if (!journeyIdToTripNodeWaitingTimesMap.containsKey(nextTripId)) {
          journeyIdToTripNodeWaitingTimesMap.put(nextTripId, new ArrayList<>());
        }
        List<CwhDetentionTimeDto> x = journeyIdToTripNodeWaitingTimesMap.get(nextTripId);
        // When the next trip's list holds exactly one event with no event type, that entry is
        // overwritten with the loading half instead of adding a second entry; otherwise the
        // loading half is appended.
        if (!CollectionUtils.isEmpty(x) && x.size() == 1 && x.get(0).getEventType() == null) {
          x.get(0).setCwhGpsInOutTimeList(loadingInfo.getCwhGpsInOutTimeList());
          x.get(0).setCwhIdsInfo(loadingInfo.getCwhIdsInfo());
          x.get(0).setEventType(loadingInfo.getEventType());
          x.get(0).setVntId(loadingInfo.getVntId());
        } else {
          journeyIdToTripNodeWaitingTimesMap.get(nextTripId).add(loadingInfo);
        }
      }
      return unloadingInfo;
    } else {
      return cwhDetentionTimeDto;
    }
  }

  /**
   * Maps a running status back to its detention type. Failure statuses become TOUCHING when
   * isFailureConsideredAsTouching is set and keep their base type otherwise; unknown strings give
   * null and a null status throws. The true form is used only when pairing plans for in/out times,
   * so a failed visit is paired like a touching stop.
   */
  private DetentionType getDetentionTypeFromTripRunningStatus(String tripRunningStatus,
      boolean isFailureConsideredAsTouching) {
    DetentionType result = null;
    switch (tripRunningStatus) {
      case "STOPPED_AT_LOADING":
        result = DetentionType.LOADING;
        break;
      case "STOPPED_AT_UNLOADING":
        result = DetentionType.UNLOADING;
        break;
      case "STOPPED_AT_TOUCHING":
        result = DetentionType.TOUCHING;
        break;
      case "STOPPED_AT_LOADING_FAILURE":
        result = isFailureConsideredAsTouching ? DetentionType.TOUCHING : DetentionType.LOADING;
        break;
      case "STOPPED_AT_UNLOADING_FAILURE":
        result = isFailureConsideredAsTouching ? DetentionType.TOUCHING : DetentionType.UNLOADING;
        break;
    }
    return result;
  }

  /**
   * Fills each row's previous/next activity, cwh in/out times and sources, POD fields and next
   * activity start from non-VC sources, then applies the VC events of the row's trip. Works trip
   * by trip because VC events are stored per journey, and returns the same list with its rows
   * updated in place.
   */
  private List<PilotPayoutDetentionAllowance> populateCwhInOutTimestampsForPilotDetentions(
      List<PilotPayoutDetentionAllowance> pilotDetentionList, List<VehicleNodeTrackingDetentionAllowanceDto> vnts,
      List<PilotActivity> pilotActivities, List<PilotActivityPlan> plans,
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimeMap,
      Map<Long, DestinationCwhPodUploadInfoDto> podUploadInfoDtoMap) {
    Set<Long> pilotActivityIds = pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toSet());
    // Only active PSE ACTIVITY_START and ACTIVITY_END logs are loaded, grouped by activity, for
    // use by getCwhInOutTimes when the previous and next activity differ.
    Map<Long, List<PseActionLog>> activityIdToPseActionLogMap =
        pseActionLogRepository.findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(pilotActivityIds,
            Arrays.asList(PseActionType.ACTIVITY_START, PseActionType.ACTIVITY_END)).stream()
            .collect(Collectors.groupingBy(PseActionLog::getPilotActivityId));
    // Pilot app actions are keyed by (activity id, node), matching the key getPilotActionForNode
    // builds, so the lookup depends on NodeDto equality.
    Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap =
        pilotActionService.findPilotAppUsagesForActivityIdInAndActionTypesIn(
            new ArrayList<>(pilotActivityIds), Arrays.asList(PilotDutyActionType.ACTIVITY_START,
                PilotDutyActionType.ACTIVITY_END, PilotDutyActionType.ACTIVITY_PLAN_LEFT, PilotDutyActionType.ACTIVITY_PLAN_REACHED)).stream()
            .collect(Collectors.groupingBy(x -> Pair.of(x.getPilotActivityId(), new NodeDto(x.getNodeId(), x.getNodeType()))));
    Map<Long, PilotActivityPlan> planMap = plans.stream().collect(Collectors.toMap(PilotActivityPlan::getId, x -> x));
    Map<Long, PilotActivity> activityMap =
        pilotActivities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    Map<Long, List<PilotActivityPlan>> activityToPlansMap =
        plans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));

    Map<Long, List<PilotActivity>> dutyIdToActivitiesMap =
        pilotActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vnts.stream().collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    // Rows are grouped by vehicle trip id so that each journey's VC events are applied only to
    // that journey's rows.
    pilotDetentionList.stream().collect(Collectors.groupingBy(PilotPayoutDetentionAllowance::getTripId))
        .forEach((journeyId, pilotDetentions) -> {
          pilotDetentions.forEach(x -> {
            PilotPayoutDetentionNodeInOutInfoDto nodeInOutInfoDto =
                getNodeInOutInfoFromNonVcSources(vntMap.get(x.getVehicleNodeTrackingId()), planMap.get(x.getPilotActivityPlanId()),
                    getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), true), activityMap, dutyIdToActivitiesMap,
                    activityToPlansMap, activityIdToPseActionLogMap, activityIdToActionsMap);
            x.setPreviousActivityId(nodeInOutInfoDto.getPreviousActivityId());
            x.setNextActivityId(nodeInOutInfoDto.getNextActivityId());
            x.setCwhInTime(nodeInOutInfoDto.getActualStartTime());
            x.setCwhInTimeSource(nodeInOutInfoDto.getActualStartTimeSource() != null ? nodeInOutInfoDto.getActualStartTimeSource().name() : null);
            x.setCwhOutTime(nodeInOutInfoDto.getActualEndTime());
            x.setCwhOutTimeSource(nodeInOutInfoDto.getActualEndTimeSource() != null ? nodeInOutInfoDto.getActualEndTimeSource().name() : null);
            // Tracking id, uploader and pfn id come from the trip's POD record for every row of
            // the trip, while the upload timestamp is set only on a row at the POD's cwh.
            if (podUploadInfoDtoMap.containsKey(x.getTripId())) {
              DestinationCwhPodUploadInfoDto podUploadInfoDto = podUploadInfoDtoMap.get(x.getTripId());
              x.setPodTrackingId(podUploadInfoDto.getPodTrackingId());
              if (x.getCwhId().equals(podUploadInfoDto.getCwhId())) {
                x.setPodUploadedAtTimestamp(podUploadInfoDto.getPodUploadedAtTimestamp());
              }
              x.setPodUploadedBy(podUploadInfoDto.getPodUploadedBy());
              // isPodUploaded leaves null when approval is unknown, which later still lets the POD
              // upload time count as an out-time candidate.
              x.setIsPodApproved(isPodUploaded(podUploadInfoDto, x.getCwhId()));
              x.setPfnId(podUploadInfoDto.getPfnId());
            }
            // The next activity's actual start becomes the NEXT_ACTIVITY candidate for the final
            // cwh out time.
            if (x.getNextActivityId() != null) {
              x.setNextActivityId(activityMap.get(x.getNextActivityId()).getId());
              x.setNextActivityStartTime(activityMap.get(x.getNextActivityId()).getActualStartTimestamp());
            }
          });
          // VC events without an event type are skipped here. Each typed event is applied to the
          // rows of the same base type, and rows that share a vnt are then aligned by
          // equateTimestampsForSameVntAndVehicleSourceForAllowances, which also reorders the group
          // by vnt id.
          if (journeyIdToTripNodeWaitingTimeMap.containsKey(journeyId)) {
            for (CwhDetentionTimeDto vcInfo : journeyIdToTripNodeWaitingTimeMap.get(journeyId)) {
              if (vcInfo.getEventType() != null) {
                // The flag is false here, so failure rows keep their base type and a VC loading
                // event also feeds failed loading visits.
                DetentionType detentionType = getDetentionTypeFromTripRunningStatus(vcInfo.getEventType(), false);
                mapVcInfoToDetentionAllowance(pilotDetentions.stream().filter(x ->
                    getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), false).equals(detentionType)).collect(Collectors.toList()),
                    vcInfo);
                equateTimestampsForSameVntAndVehicleSourceForAllowances(pilotDetentions);
              }
            }
          }
        });
    return pilotDetentionList;
  }

  /**
   * Replaces cwh in times that calculateFallbackTimestamp rejects. A LOADING row first tries the
   * previous trip's unloading out time as its in time and then derives its final out time from the
   * trip end node via TAT; otherwise, when the trip starts at a PITSTOP, the in time is that
   * node's out time plus the TAT to the responsible hub. Each row runs in its own try, so a
   * missing warehouse or trip affects only that row.
   */
  private void calculateUsingFallbackApproach(Map<Long, ClientWarehouse> cwhMap, List<PilotPayoutDetentionAllowance> pilotDetentions,
      List<PilotTrip> pilotTrips, List<PilotActivityPlan> activityPlans, List<PilotActivity> activities,
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts, List<NextTripRelationDto> nextTripRelationDtos,
      List<PilotDuty> duties) {
    // The trip list may hold a trip twice; the merge keeps the first one instead of letting toMap
    // throw.
    Map<Long, PilotTrip> pilotTripMap =
        pilotTrips.stream().collect(Collectors.toMap(PilotTrip::getId, x -> x, (id1, id2) -> id1));
    Map<Long, List<PilotActivityPlan>> activityIdToPlansMap =
        activityPlans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));
    Map<Long, List<PilotActivity>> tripToActivitiesMap =
        activities.stream().filter(x -> x.getPilotTripId() != null).collect(Collectors.groupingBy(PilotActivity::getPilotTripId));
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vnts.stream().collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    // Re-keyed by next journey id for walking backwards in
    // getPreviousJourneyIdFromNextTripRelationMapForJourneyId; two relations with the same next
    // journey make toMap throw outside the per-row try.
    Map<Long, NextTripRelationDto> nextJourneyIdToNextTripRelationMap =
        nextTripRelationDtos.stream().collect(Collectors.toMap(NextTripRelationDto::getNextJourneyId, x -> x));
    Map<Long, List<PilotPayoutDetentionAllowance>> vehicleTripIdToPilotDetentionsMap =
        pilotDetentions.stream().collect(Collectors.groupingBy(PilotPayoutDetentionAllowance::getTripId));
    Map<Long, PilotDuty> dutyMap = duties.stream().collect(Collectors.toMap(PilotDuty::getId, x -> x));
    Map<Long, Long> activityIdToDutyIdMap =
        activities.stream().collect(Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotDutyId));
    pilotDetentions.forEach(x -> {
      try {
        // Location accuracy decides whether the existing in time is trusted; a cwh missing from
        // cwhMap throws here and is caught below.
        ClientWareHouseLocationAccuracy cwhLocationAccuracy = cwhMap.get(x.getCwhId()).getLocationAccuracyNew();
        Long cwhInTimestamp = null;
        Long cwhOutTimestamp = null;
        DateTime previousNodeOutTime = null;
        if (calculateFallbackTimestamp(x.getCwhInTime() != null ? x.getCwhInTime().getMillis() : null, x.getCwhInTimeSource(),
            cwhLocationAccuracy)) {
          boolean usingPreviousUnloadingCwhOut = false;
          if (DetentionType.LOADING.equals(getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), false))) {
            // LOADING rows, failed loading visits included since the flag is false, first try to
            // borrow the previous trip's unloading out time.
            Pair<Long, String> loadingCwhInTimeAndSource =
                getLoadingCwhInFromPreviousUnloadingCwhOut(nextJourneyIdToNextTripRelationMap, vehicleTripIdToPilotDetentionsMap, vntMap,
                    tripToActivitiesMap, activityIdToPlansMap, x.getPilotTripId(), x.getTripId(), dutyMap, activityIdToDutyIdMap, cwhMap);
            // A responsible hub set on the row makes isTATApproachUsed true, which keeps the row's
            // own cwh out time out of the final out-time candidates.
            if (loadingCwhInTimeAndSource.getLeft() != null) {
              cwhInTimestamp = loadingCwhInTimeAndSource.getLeft();
              x.setCwhInTime(cwhInTimestamp != null ? new DateTime(cwhInTimestamp).withZone(ChronosConstants.IST) : null);
              x.setResponsibleHubId(cwhMap.get(x.getCwhId()).getHubId());
              usingPreviousUnloadingCwhOut = true;
              // The out time is derived from the in time at the pilot trip's end node, minus the
              // hub-to-end-node hop and the hub-to-cwh allowance. Setting finalCwhOutTime and its
              // source here makes populateFinalCwhInOutTimeInfo skip the row, even when the
              // derived time is null but a source is present.
              NodeDto tripEndNode = pilotTripMap.get(x.getPilotTripId()).getEndNode();
              DateTime tripEndNodeInTime =
                  getNextNodeInTime(tripToActivitiesMap.get(x.getPilotTripId()), tripEndNode, activityIdToPlansMap, vntMap);
              cwhOutTimestamp = calculateUsingTatFromResponsibleHub(tripEndNode, tripEndNodeInTime, cwhMap.get(x.getCwhId()).getHubId(),
                  pilotTripMap.get(x.getPilotTripId()).getVehicleType(), false);
              x.setFinalCwhOutTime(cwhOutTimestamp != null ? new DateTime(cwhOutTimestamp).withZone(ChronosConstants.IST) : null);
              x.setFinalCwhOutTimeSource(x.getCwhOutTimeSource());
            }
          }
          NodeDto tripStartNode = pilotTripMap.get(x.getPilotTripId()).getStartNode();
          // The PITSTOP path runs only when the previous unloading gave no in time; if the TAT
          // result is null the row keeps its current in time and no hub is set.
          if (!usingPreviousUnloadingCwhOut && tripStartNode.getNodeType().equals(NodeType.PITSTOP)) {
            previousNodeOutTime = getPreviousNodeOutTime(tripToActivitiesMap.get(x.getPilotTripId()), tripStartNode, activityIdToPlansMap,
                vntMap);
            cwhInTimestamp = calculateUsingTatFromResponsibleHub(tripStartNode, previousNodeOutTime, cwhMap.get(x.getCwhId()).getHubId(),
                pilotTripMap.get(x.getPilotTripId()).getVehicleType(), true);
            if (cwhInTimestamp != null) {
              x.setResponsibleHubId(cwhMap.get(x.getCwhId()).getHubId());
              x.setCwhInTime(cwhInTimestamp != null ? new DateTime(cwhInTimestamp).withZone(ChronosConstants.IST) : null);
            }
          }
        }
      } catch (Exception ex) {
        log.error("{}: Exception in fallback timestamps calculation:{}", DETENTION_CALCULATION_MARKER, x.toString(), ex);
      }
    });
  }

  /**
   * Derives a loading stop's in time from the previous trip's unloading stop on the same vehicle.
   * The previous TRIP journey is found by walking backwards, its latest unloading row by stop
   * sequence is taken, and it is used only if the given pilot trip also has a plan on that vnt.
   * The earliest candidate out time after that row's in time wins, capped at the completion of the
   * duty of the unloading row's previous activity. Returns a pair of nulls when any step fails.
   */
  private Pair<Long, String> getLoadingCwhInFromPreviousUnloadingCwhOut(
      Map<Long, NextTripRelationDto> nextJourneyIdToNextTripRelationMap,
      Map<Long, List<PilotPayoutDetentionAllowance>> vehicleTripIdToPilotDetentionsMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap,
      Map<Long, List<PilotActivity>> tripToActivitiesMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Long pilotTripId,
      Long vehicleTripId, Map<Long, PilotDuty> dutyMap, Map<Long, Long> activityIdToDutyIdMap,
      Map<Long, ClientWarehouse> cwhMap) {
    Long previousUnloadingTripId = getPreviousJourneyIdFromNextTripRelationMapForJourneyId(vehicleTripId, nextJourneyIdToNextTripRelationMap);
    Long cwhInTimestamp = null;
    String cwhInTimeSource = null;
    if (previousUnloadingTripId != null) {
      PilotPayoutDetentionAllowance previousTripUnloadingDetention = vehicleTripIdToPilotDetentionsMap.containsKey(previousUnloadingTripId) ?
          vehicleTripIdToPilotDetentionsMap.get(previousUnloadingTripId).stream().filter(
              y -> DetentionType.UNLOADING.equals(getDetentionTypeFromTripRunningStatus(y.getTripRunningStatus(), false))).max(
              (d1, d2) -> vntMap.get(d1.getVehicleNodeTrackingId()).getStopSequence()
                  .compareTo(vntMap.get(d2.getVehicleNodeTrackingId()).getStopSequence())).orElse(null) : null;
      if (previousTripUnloadingDetention != null) {
        boolean isValidPreviousUnloadingCwhPresent = false;
        // The pilot trip must itself have a plan on the previous unloading vnt, meaning the same
        // pilot trip covered both stops; otherwise no in time is borrowed.
        for (PilotActivity activity : tripToActivitiesMap.get(pilotTripId)) {
          if (activityIdToPlansMap.get(activity.getId()).stream().anyMatch(
              y -> y.getVehicleNodeTrackingId().equals(previousTripUnloadingDetention.getVehicleNodeTrackingId()))) {
            isValidPreviousUnloadingCwhPresent = true;
            break;
          }
        }
        if (isValidPreviousUnloadingCwhPresent) {
          List<Pair<DateTime, String>> cwhOutTimes = new ArrayList<>();
          // The POD upload counts unless it is explicitly unapproved, the next activity start is
          // always offered, and the row's own out time is offered only when isTATApproachUsed is
          // false for it. getFinalCwhOutTimeInfo keeps the first candidate on a tie, so POD wins
          // over NEXT_ACTIVITY at equal times.
          if (previousTripUnloadingDetention.getPodUploadedAtTimestamp() != null && (
              previousTripUnloadingDetention.getIsPodApproved() == null || previousTripUnloadingDetention.getIsPodApproved().equals(true))) {
            cwhOutTimes.add(Pair.of(previousTripUnloadingDetention.getPodUploadedAtTimestamp(), DetentionTimeSource.POD_UPLOAD.name()));
          }
          cwhOutTimes.add(Pair.of(previousTripUnloadingDetention.getNextActivityStartTime(), DetentionTimeSource.NEXT_ACTIVITY.name()));
          if (!isTATApproachUsed(previousTripUnloadingDetention, cwhMap)) {
            cwhOutTimes.add(Pair.of(previousTripUnloadingDetention.getCwhOutTime(), previousTripUnloadingDetention.getCwhOutTimeSource()));
          }
          Pair<DateTime, String> cwhOutTimeAndSource =
              getFinalCwhOutTimeInfo(previousTripUnloadingDetention.getCwhInTime(), cwhOutTimes);
          if (cwhOutTimeAndSource != null) {
            Long relevantActivityId = previousTripUnloadingDetention.getPreviousActivityId();
            PilotDuty duty = dutyMap.get(activityIdToDutyIdMap.get(relevantActivityId));
            cwhInTimestamp = cwhOutTimeAndSource.getLeft().getMillis();
            cwhInTimeSource = cwhOutTimeAndSource.getRight();
            // Example: a previous out time of 21:00 from POD with the duty completed at 20:30
            // gives an in time of 20:30 with source DUTY.
            if (duty.getActualCompletionTimestamp() != null && cwhOutTimeAndSource.getLeft().isAfter(duty.getActualCompletionTimestamp())) {
              cwhInTimestamp = duty.getActualCompletionTimestamp().getMillis();
              cwhInTimeSource = DetentionTimeSource.DUTY.name();
            }
          }
        }
      }
    }
    return Pair.of(cwhInTimestamp, cwhInTimeSource);
  }

  /**
   * Decides whether a cwh in time needs the fallback. For a PERFECT-accuracy cwh it is needed only
   * when the time is missing or came from PSE; for any other accuracy it is needed unless the
   * source is VEHICLE or VC. Examples: PERFECT with a VC source gives false, and non-PERFECT with
   * a null source gives true. The accuracy must not be null.
   */
  boolean calculateFallbackTimestamp(Long x, String xSource, ClientWareHouseLocationAccuracy cwhLocationAccuracy) {
    boolean result = false;
    if (cwhLocationAccuracy.equals(ClientWareHouseLocationAccuracy.PERFECT)) {
      if (x == null || xSource.equals(DetentionTimeSource.PSE.name())) {
        result = true;
      }
    } else if (!Arrays.asList(DetentionTimeSource.VEHICLE.name(), DetentionTimeSource.VC.name()).contains(xSource)) {
      result = true;
    }
    return result;
  }

  /**
   * Takes the lowest-id activity that starts at the trip's start node, its plan at that node and
   * that plan's vnt, and returns the vnt's actual out time; null when any link is missing or the
   * vnt is not in vntMap.
   */
  DateTime getPreviousNodeOutTime(List<PilotActivity> activities,
      NodeDto tripStartNode, Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    DateTime previousNodeOutTime = null;
    PilotActivity startingActivity = activities.stream().filter(y -> y.getStartNode().equals(tripStartNode))
        .sorted(Comparator.comparing(PilotActivity::getId)).findFirst().orElse(null);
    if (startingActivity != null) {
      PilotActivityPlan startPlan = activityIdToPlansMap.get(startingActivity.getId()).stream().filter(y -> y.getNode().equals(tripStartNode))
          .findFirst().orElse(null);
      if (startPlan != null && startPlan.getVehicleNodeTrackingId() != null) {
        VehicleNodeTrackingDetentionAllowanceDto vnt = vntMap.get(startPlan.getVehicleNodeTrackingId());
        previousNodeOutTime = vnt != null ? vnt.getActualOutTimestamp() : null;
      }
    }
    return previousNodeOutTime;
  }

  /**
   * Mirrors getPreviousNodeOutTime for the trip end: the lowest-id activity ending at the end
   * node, its plan at that node, and that vnt's actual in time.
   */
  DateTime getNextNodeInTime(List<PilotActivity> activities, NodeDto tripEndNode,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap, Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    DateTime nextNodeInTime = null;
    PilotActivity lastActivity = activities.stream().filter(y -> y.getEndNode().equals(tripEndNode))
        .sorted(Comparator.comparing(PilotActivity::getId)).findFirst().orElse(null);
    if (lastActivity != null) {
      PilotActivityPlan endPlan = activityIdToPlansMap.get(lastActivity.getId()).stream().filter(y -> y.getNode().equals(tripEndNode))
          .findFirst().orElse(null);
      if (endPlan != null && endPlan.getVehicleNodeTrackingId() != null) {
        VehicleNodeTrackingDetentionAllowanceDto vnt = vntMap.get(endPlan.getVehicleNodeTrackingId());
        nextNodeInTime = vnt != null ? vnt.getActualInTimestamp() : null;
      }
    }
    return nextNodeInTime;
  }

  /**
   * Builds the non-VC cwh in/out info for one row. Neighbouring plans come from
   * getPreviousNextPlans; a neighbour's activity is used for the in/out lookup only if its plan is
   * at the same node as this plan, and otherwise this plan's own activity is used on that side.
   * The stored previous/next activity ids are the raw neighbours regardless of node. Any exception
   * is logged and null returned.
   */
  private PilotPayoutDetentionNodeInOutInfoDto getNodeInOutInfoFromNonVcSources(VehicleNodeTrackingDetentionAllowanceDto relevantVnt,
      PilotActivityPlan pap, DetentionType detentionType,
      Map<Long, PilotActivity> activityMap, Map<Long, List<PilotActivity>> dutyIdToActivitiesMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Map<Long, List<PseActionLog>> activityIdToPseActionLogMap,
      Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap) {
    PilotPayoutDetentionNodeInOutInfoDto nodeInOutInfoDto = null;
    try {
      PilotActivity activity = activityMap.get(pap.getPilotActivityId());
      Pair<PilotActivityPlan, PilotActivityPlan> result =
          getPreviousNextPlans(detentionType, pap, activity, dutyIdToActivitiesMap.get(activity.getPilotDutyId()), activityIdToPlansMap);
      // Example: for loading at cwh X, if the previous activity's last plan is also at X, its
      // activity becomes previousActivityId; if it ended elsewhere, this plan's activity is used
      // instead.
      Long previousActivityId = result.getLeft() != null && result.getLeft().getNode().equals(pap.getNode()) ?
          result.getLeft().getPilotActivityId() : pap.getPilotActivityId();
      Long nextActivityId = result.getRight() != null && result.getRight().getNode().equals(pap.getNode()) ?
          result.getRight().getPilotActivityId() : pap.getPilotActivityId();

      nodeInOutInfoDto = getCwhInOutTimes(relevantVnt, relevantVnt, activityIdToActionsMap, activityIdToPseActionLogMap, previousActivityId,
          nextActivityId);
      nodeInOutInfoDto.setPreviousActivityId(result.getLeft() != null ? result.getLeft().getPilotActivityId() : null);
      nodeInOutInfoDto.setNextActivityId(result.getRight() != null ? result.getRight().getPilotActivityId() : null);
    } catch (Exception ex) {
      log.error("PAYOUT: Exception while fetching payout details for vnt: {}", relevantVnt.getId(), ex);
    }
    return nodeInOutInfoDto;
  }

  //loading and touching pair the previous activity's last plan with the relevant plan, unloading pairs it with the next activity's first plan
  private Pair<PilotActivityPlan, PilotActivityPlan> getPreviousNextPlans(DetentionType detentionType, PilotActivityPlan relevantPlan,
      PilotActivity relevantActivity, List<PilotActivity> activities,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap) {
    PilotActivityPlan plan = null;
    Pair<PilotActivityPlan, PilotActivityPlan> result = null;
    if (detentionType.equals(DetentionType.LOADING) || (detentionType.equals(DetentionType.TOUCHING) && result == null)) {
      // Previous activity: the highest-id active activity with a smaller id that ends where this
      // one starts; its last active plan by node sequence becomes the left side.
      PilotActivity previousActivity =
          activities.stream().filter(x -> x.getId() < relevantActivity.getId() && x.getIsActive() && x.getEndNode()
              .equals(relevantActivity.getStartNode())).sorted(Comparator.comparing(PilotActivity::getId)).reduce((a1, a2) -> a2)
              .orElse(null);
      if (previousActivity != null && activityIdToPlansMap.containsKey(previousActivity.getId())) {
        plan = activityIdToPlansMap.get(previousActivity.getId()).stream().filter(AbstractEntity::getIsActive)
            .sorted(Comparator.comparing(PilotActivityPlan::getNodeSequence)).reduce((p1, p2) -> p2).orElse(null);
      }
      result = Pair.of(plan, relevantPlan);
    }
    if (detentionType.equals(DetentionType.UNLOADING) || (detentionType.equals(DetentionType.TOUCHING) && result == null)) {
      // Next activity: the lowest-id active activity with a larger id that starts where this one
      // ends; its first active plan becomes the right side. When no neighbour exists, that side of
      // the pair is null.
      PilotActivity nextActivity =
          activities.stream().filter(x -> x.getId() > relevantActivity.getId() && x.getIsActive() && x.getStartNode()
              .equals(relevantActivity.getEndNode())).sorted(Comparator.comparing(PilotActivity::getId)).findFirst().orElse(null);
      if (nextActivity != null && activityIdToPlansMap.containsKey(nextActivity.getId())) {
        plan = activityIdToPlansMap.get(nextActivity.getId()).stream().filter(AbstractEntity::getIsActive)
            .sorted(Comparator.comparing(PilotActivityPlan::getNodeSequence)).findFirst().orElse(null);
      }
      result = Pair.of(relevantPlan, plan);
    }
    return result;
  }

  /**
   * Gathers inputs for tripHistoryService.getNodeInOutTimes: GPS in/out copied from the vnts, the
   * pilot action looked up with hasLeftNode true for the next activity at the end node and false
   * for the previous activity at the start node, and PSE logs. PSE logs are read only when the
   * previous and next activities differ; then the next activity's earliest ACTIVITY_START and the
   * previous one's earliest ACTIVITY_END, by id, are used. prevActivityId must be non-null.
   */
  PilotPayoutDetentionNodeInOutInfoDto getCwhInOutTimes(VehicleNodeTrackingDetentionAllowanceDto node,
      VehicleNodeTrackingDetentionAllowanceDto endNode, Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap,
      Map<Long, List<PseActionLog>> activityIdToPseActionLogMap, Long prevActivityId, Long nextActivityId) {
    PilotAction leftNodePlan = null;
    PilotAction reachedNodePlan = null;
    PseActionLog pseActionLogStart = null;
    PseActionLog pseActionLogEnd = null;
    VehicleNodeTrackingDto startNode1 = null;
    VehicleNodeTrackingDto endNode1 = null;
    if (endNode != null) {
      leftNodePlan =
          getPilotActionForNode(activityIdToActionsMap, nextActivityId, endNode.getNodeId(), endNode.getNodeType(), true);
      // Only GPS times, journey, node, stop sequence and id are copied; other tracking fields stay
      // unset on the copy passed to getNodeInOutTimes.
      endNode1 = new VehicleNodeTrackingDto();
      endNode1.setGpsInTimestamp(endNode.getGpsInTimestamp());
      endNode1.setGpsOutTimestamp(endNode.getGpsOutTimestamp());
      endNode1.setJourneyId(endNode.getJourneyId());
      endNode1.setJourneyType(endNode.getJourneyType());
      endNode1.setNodeId(endNode.getNodeId());
      endNode1.setNodeType(endNode.getNodeType());
      endNode1.setStopSequence(endNode.getStopSequence());
      endNode1.setId(endNode.getId());
    }
    if (!prevActivityId.equals(nextActivityId)) {
      pseActionLogStart = activityIdToPseActionLogMap.containsKey(nextActivityId) ?
          activityIdToPseActionLogMap.get(nextActivityId).stream().filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_START))
              .sorted(Comparator.comparing(x -> x.getId())).findFirst().orElse(null) :
          null;
    }
    if (node != null) {
      reachedNodePlan = getPilotActionForNode(activityIdToActionsMap, prevActivityId, node.getNodeId(), node.getNodeType(), false);
      startNode1 = new VehicleNodeTrackingDto();
      startNode1.setGpsInTimestamp(node.getGpsInTimestamp());
      startNode1.setGpsOutTimestamp(node.getGpsOutTimestamp());
      startNode1.setJourneyId(node.getJourneyId());
      startNode1.setJourneyType(node.getJourneyType());
      startNode1.setNodeId(node.getNodeId());
      startNode1.setNodeType(node.getNodeType());
      startNode1.setStopSequence(node.getStopSequence());
      startNode1.setId(node.getId());
    }
    if (!prevActivityId.equals(nextActivityId)) {
      pseActionLogEnd = activityIdToPseActionLogMap.containsKey(prevActivityId) ?
          activityIdToPseActionLogMap.get(prevActivityId).stream().filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_END))
              .sorted(Comparator.comparing(x -> x.getId())).findFirst().orElse(null) :
          null;
    }

    NodeInOutInfoDto nodeInOutInfoDto = tripHistoryService
        .getNodeInOutTimes(startNode1, endNode1, PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH, leftNodePlan,
            reachedNodePlan, pseActionLogStart, pseActionLogEnd);
    PilotPayoutDetentionNodeInOutInfoDto result = new PilotPayoutDetentionNodeInOutInfoDto(nodeInOutInfoDto, prevActivityId, nextActivityId);
    return result;
  }

  //method to fetch the PilotAction of an activity at a node
  PilotAction getPilotActionForNode(Map<Pair<Long, NodeDto>, List<PilotAction>> actionMap, Long pilotActivityId,
      Long nodeId, NodeType nodeType, boolean hasLeftNode) {
    // The key must equal the one built in populateCwhInOutTimestampsForPilotDetentions; when no
    // actions exist for the pair, a null list is passed on to the service.
    Pair<Long, NodeDto> key = Pair.of(pilotActivityId, new NodeDto(nodeId, nodeType));
    return tripHistoryService.getPilotActionForNode(hasLeftNode, actionMap.get(key));
  }

  private PilotActivityPlan getNodePreviousToCwh(List<PilotActivityPlan> plans, Long cwhId, NodeType previousNodeType) {
    PilotActivityPlan previousPlan = null;
    NodeDto cwh = new NodeDto(cwhId, NodeType.CLIENT_WAREHOUSE);
    int cwhIndex = plans.stream().map(x -> x.getNode()).collect(Collectors.toList()).indexOf(cwh);
    if (!CollectionUtils.isEmpty(plans)) {
      for (int i = cwhIndex - 1; i >= 0; i--) {
        if (plans.get(i).getNodeType().equals(previousNodeType)) {
          previousPlan = plans.get(i);
        }
      }
    }
    return previousPlan;
  }

  /**
   * This method maps the VC cwh in/out timestamps of a trip onto its allowances: allowances without any in/out time get the whole
   * VC span, overlapping VC timestamps replace the allowance's times, and remaining VC timestamps go to the allowances whose average
   * time is closest.
   */
  List<PilotPayoutDetentionAllowance> mapVcInfoToDetentionAllowance(List<PilotPayoutDetentionAllowance> allowances,
      CwhDetentionTimeDto vcInfo) {
    if (vcInfo != null) {
      // VC intervals are ordered by in time, so the first and last entries give the whole VC span.
      List<GpsInOutTimestamps> sortedVcCwhInOutList =
          vcInfo.getCwhGpsInOutTimeList().stream().sorted(Comparator.comparing(x -> x.getGpsInTimeStamp())).collect(Collectors.toList());
      List<GpsInOutTimestamps> mappedVcTimestampsList = new ArrayList<>();
      List<PilotPayoutDetentionAllowance> allowanceListWithNoInOutTs = new ArrayList<>();
      if (!CollectionUtils.isEmpty(sortedVcCwhInOutList)) {
        for (PilotPayoutDetentionAllowance allowance : allowances) {
          // Rows with no in and no out time take the full VC span and are left out of the
          // closest-midpoint pass below.
          if (allowance.getCwhInTime() == null && allowance.getCwhOutTime() == null) {
            allowance.setCwhInTime(sortedVcCwhInOutList.get(0).getGpsInTimeStamp());
            allowance.setCwhInTimeSource(DetentionTimeSource.VC.name());
            allowance.setCwhOutTime(sortedVcCwhInOutList.get(sortedVcCwhInOutList.size() - 1).getGpsOutTimestamp());
            allowance.setCwhOutTimeSource(DetentionTimeSource.VC.name());
            allowanceListWithNoInOutTs.add(allowance);
          } else {
            DateTime nonVcCwhInTime =
                allowance.getCwhInTime() != null ? new DateTime(allowance.getCwhInTime()).withZone(ChronosConstants.IST) : null;
            DateTime nonVcCwhOutTime = allowance.getCwhOutTime() != null ? new DateTime(allowance.getCwhOutTime()).withZone(ChronosConstants.IST) : null;
            // The out time takes each overlapping interval's out time in turn, so with the sorted
            // list it ends at the last overlapping interval. Example: a row at 10:00–11:00 with VC
            // intervals 09:50–10:20 and 10:40–11:30 ends at 11:30 with source VC, and both
            // intervals are marked as mapped.
            for (GpsInOutTimestamps vc : sortedVcCwhInOutList) {
              if (doCwhInOutTimestampsOverlap(nonVcCwhInTime, nonVcCwhOutTime, vc.getGpsInTimeStamp(), vc.getGpsOutTimestamp())) {
                mappedVcTimestampsList.add(vc);
                if (allowance.getCwhInTimeSource() != DetentionTimeSource.VC.name()) {
                  allowance.setCwhInTime(vc.getGpsInTimeStamp());
                  allowance.setCwhInTimeSource(DetentionTimeSource.VC.name());
                }
                allowance.setCwhOutTime(vc.getGpsOutTimestamp());
                allowance.setCwhOutTimeSource(DetentionTimeSource.VC.name());
              }
            }
          }
        }
        // VC intervals that no row overlapped are keyed by their midpoint; two intervals with the
        // same midpoint keep the later one.
        Map<Long, GpsInOutTimestamps> unmappedVcAvgMap = new HashMap<>();
        sortedVcCwhInOutList.stream().filter(x -> !mappedVcTimestampsList.contains(x))
            .forEach(x -> unmappedVcAvgMap.put(findAverage(x.getGpsInTimeStamp(), x.getGpsOutTimestamp()), x));
        // Rows that already had times, including those just updated by overlap, are grouped by
        // their own midpoint; rows sharing a midpoint receive the same VC interval.
        Map<Long, List<PilotPayoutDetentionAllowance>> unmappedVntAvgMap = new HashMap<>();
        allowances.stream().filter(x -> !allowanceListWithNoInOutTs.contains(x)).forEach(x -> {
          Long key = findAverage(x.getCwhInTime(), x.getCwhOutTime());
          if (!unmappedVntAvgMap.containsKey(key)) {
            unmappedVntAvgMap.put(key, new ArrayList<>());
          }
          unmappedVntAvgMap.get(key).add(x);
        });
        List<Long> sortedVcPoints = unmappedVcAvgMap.keySet().stream().sorted().collect(Collectors.toList());
        List<Long> vntPoints = new ArrayList<>(unmappedVntAvgMap.keySet());
        // Each remaining VC interval goes to the rows with the nearest midpoint. A row whose time
        // is VC-sourced or has no source is widened to cover the interval; otherwise the VC time
        // replaces it. Example: a VC row at 10:00–11:00 and an unmapped 12:00–12:30 give
        // 10:00–12:30; with a PSE in time of 10:00 the in time becomes 12:00 instead.
        for (Long vc : sortedVcPoints) {
          Long closestVntPoint = findClosest(vc, vntPoints);
          if (closestVntPoint != null) {
            unmappedVntAvgMap.get(closestVntPoint).forEach(x -> {
              GpsInOutTimestamps vcGps = unmappedVcAvgMap.get(vc);
              x.setCwhInTime(
                  x.getCwhInTime() != null && (x.getCwhInTimeSource() == null || x.getCwhInTimeSource().equals(DetentionTimeSource.VC.name())) ?
                      new DateTime(Math.min(x.getCwhInTime().getMillis(), vcGps.getGpsInTimeStamp().getMillis()))
                          .withZone(ChronosConstants.IST) :
                      vcGps.getGpsInTimeStamp());
              x.setCwhInTimeSource(DetentionTimeSource.VC.name());
              x.setCwhOutTime(
                  x.getCwhOutTime() != null && (x.getCwhOutTimeSource() == null || x.getCwhOutTimeSource().equals(DetentionTimeSource.VC.name()))
                      ? new DateTime(Math.max(x.getCwhOutTime().getMillis(), vcGps.getGpsOutTimestamp().getMillis()))
                      .withZone(ChronosConstants.IST) : vcGps.getGpsOutTimestamp());
              x.setCwhOutTimeSource(DetentionTimeSource.VC.name());
            });
          }
        }
      }
    }
    return allowances;
  }

  /**
   * Closed-interval overlap: true if the first interval's in or out time lies inside the second,
   * or the second's in time lies inside the first, which also covers either one containing the
   * other. Example: 10:00–12:00 and 10:30–11:00 match the third case, and intervals that only
   * touch at one instant count as overlapping. A null bound disables the cases that need it.
   */
  boolean doCwhInOutTimestampsOverlap(DateTime gpsInTime1, DateTime gpsOutTime1, DateTime gpsInTime2, DateTime gpsOutTime2) {
    boolean result = false;
    if (gpsInTime1 != null && gpsInTime2 != null && gpsOutTime2 != null
        && gpsInTime1.getMillis() >= gpsInTime2.getMillis() &&
        gpsInTime1.getMillis() <= gpsOutTime2.getMillis()) {
      result = true;
    } else if (gpsOutTime1 != null && gpsInTime2 != null && gpsOutTime2 != null && gpsOutTime1.getMillis() >= gpsInTime2.getMillis() &&
        gpsOutTime1.getMillis() <= gpsOutTime2.getMillis()) {
      result = true;
    } else if (gpsInTime1 != null && gpsOutTime1 != null && gpsInTime2 != null && gpsInTime2.getMillis() >= gpsInTime1.getMillis() &&
        gpsInTime2.getMillis() <= gpsOutTime1.getMillis()) {
      result = true;
    }
    return result;
  }

  /**
   * Midpoint computed as start plus half the span, which stays in range where start + end could
   * overflow; the division truncates toward zero. With one bound that bound is returned, with none
   * -1.
   */
  Long findAverage(DateTime a, DateTime b) {
    Long start = a != null ? a.getMillis() : null;
    Long end = b != null ? b.getMillis() : null;
    Long avg = -1L;
    if (a != null && b != null) {
      avg = start + ((end - start) / 2L);
    } else if (a != null) {
      avg = start;
    } else if (b != null) {
      avg = end;
    }
    return avg;
  }

  /**
   * Nearest point by absolute distance; on ties the earlier point in the list wins, and an empty
   * list gives null.
   */
  Long findClosest(Long vc, List<Long> vntPoints) {
    Long minDistance = Long.MAX_VALUE;
    Long result = null;
    for (Long vnt : vntPoints) {
      Long distance = Math.abs(vnt - vc);
      if (distance < minDistance) {
        result = vnt;
        minDistance = distance;
      }
    }
    return result;
  }

  /**
   * This method ensures that source of cwh in and cwh out for any two records corresponding to the same vehicle node tracking is the same.
   */
  private List<PilotPayoutDetentionAllowance> equateTimestampsForSameVntAndVehicleSourceForAllowances(
      List<PilotPayoutDetentionAllowance> allowances) {
    if (!CollectionUtils.isEmpty(allowances)) {
      // Sorting in place puts rows of the same vnt next to each other; only neighbours are
      // compared, so three rows on one vnt are aligned pairwise in sequence, and the caller's list
      // order changes.
      allowances.sort(Comparator.comparing(x -> x.getVehicleNodeTrackingId()));
      for (int i = 0; i < allowances.size() - 1; i++) {
        PilotPayoutDetentionAllowance record = allowances.get(i);
        PilotPayoutDetentionAllowance nextRecord = allowances.get(i + 1);
        if (record.getVehicleNodeTrackingId().equals(nextRecord.getVehicleNodeTrackingId())) {
          equateTimestampsForSameVntAndVehicleSource(record, nextRecord);
        }
      }
    } else {
      return new ArrayList<>();
    }
    return allowances;
  }

  private void equateTimestampsForSameVntAndVehicleSource(PilotPayoutDetentionAllowance record,
      PilotPayoutDetentionAllowance nextRecord) {
    DateTime cwhInTime = null;
    DateTime finalCwhOutTime = null;
    String cwhInTimeSource = null;
    String finalCwhOutTimeSource = null;
    // For the in time a VC source beats VEHICLE, and the winning time and source are copied to
    // both rows; contains also matches suffixed sources. Example: a row with VEHICLE 10:05 and a
    // neighbour with VC 10:00 both end up at 10:00 VC. When neither has a VC or VEHICLE source the
    // rows keep their own times.
    if ((record.getCwhInTimeSource() != null && record.getCwhInTimeSource().contains(
        DetentionTimeSource.VC.name())) || (nextRecord.getCwhInTimeSource() != null && nextRecord.getCwhInTimeSource().contains(
        DetentionTimeSource.VC.name()))) {
      cwhInTime =
          (record.getCwhInTimeSource() != null && record.getCwhInTimeSource().contains(DetentionTimeSource.VC.name())) ? record.getCwhInTime() :
              nextRecord.getCwhInTime();
      cwhInTimeSource = DetentionTimeSource.VC.name();
    } else if ((record.getCwhInTimeSource() != null && record.getCwhInTimeSource().contains(
        DetentionTimeSource.VEHICLE.name())) || (nextRecord.getCwhInTimeSource() != null && nextRecord.getCwhInTimeSource().contains(
        DetentionTimeSource.VEHICLE.name()))) {
      cwhInTime = (record.getCwhInTimeSource() != null && record.getCwhInTimeSource().contains(DetentionTimeSource.VEHICLE.name())) ?
          record.getCwhInTime() :
          nextRecord.getCwhInTime();
      cwhInTimeSource = DetentionTimeSource.VEHICLE.name();
    }

    // The final out time follows the same VC-over-VEHICLE rule, independently of the in time.
    if ((record.getFinalCwhOutTimeSource() != null && record.getFinalCwhOutTimeSource().contains(DetentionTimeSource.VC.name()))
        || (nextRecord.getFinalCwhOutTimeSource() != null && nextRecord.getFinalCwhOutTimeSource().contains(DetentionTimeSource.VC.name()))) {
      finalCwhOutTime = (record.getFinalCwhOutTimeSource() != null && record.getFinalCwhOutTimeSource().contains(DetentionTimeSource.VC.name())) ?
          record.getFinalCwhOutTime() :
          nextRecord.getFinalCwhOutTime();
      finalCwhOutTimeSource = DetentionTimeSource.VC.name();
    } else if ((record.getFinalCwhOutTimeSource() != null && record.getFinalCwhOutTimeSource().contains(
        DetentionTimeSource.VEHICLE.name())) || (nextRecord.getFinalCwhOutTimeSource() != null
        && nextRecord.getFinalCwhOutTimeSource().contains(DetentionTimeSource.VEHICLE.name()))) {
      finalCwhOutTime =
          (record.getFinalCwhOutTimeSource() != null && record.getFinalCwhOutTimeSource().contains(DetentionTimeSource.VEHICLE.name())) ?
              record.getFinalCwhOutTime() :
              nextRecord.getFinalCwhOutTime();
      finalCwhOutTimeSource = DetentionTimeSource.VEHICLE.name();
    }
    if (cwhInTime != null) {
      record.setCwhInTime(cwhInTime);
      record.setCwhInTimeSource(cwhInTimeSource);
      nextRecord.setCwhInTime(cwhInTime);
      nextRecord.setCwhInTimeSource(cwhInTimeSource);
    }
    if (finalCwhOutTime != null) {
      record.setFinalCwhOutTime(finalCwhOutTime);
      record.setFinalCwhOutTimeSource(finalCwhOutTimeSource);
      nextRecord.setFinalCwhOutTime(finalCwhOutTime);
      nextRecord.setFinalCwhOutTimeSource(finalCwhOutTimeSource);
    }
  }

  /**
   * This method selects the final cwh out time as the earliest of next activity start, approved pod upload and, unless the TAT
   * approach was used, the cwh out time, that is after the cwh in time. The cwh in time is copied as the final cwh in time.
   */
  private void populateFinalCwhInOutTimeInfo(List<PilotPayoutDetentionAllowance> detentionAllowances, Map<Long, ClientWarehouse> cwhMap) {
    for (PilotPayoutDetentionAllowance record : detentionAllowances) {
      // Rows whose final out time or source was already set by the fallback keep it.
      if (record.getFinalCwhOutTime() == null && record.getFinalCwhOutTimeSource() == null) {
        List<Pair<DateTime, String>> cwhOutTimes = new ArrayList<>();
        cwhOutTimes.add(Pair.of(record.getNextActivityStartTime(), DetentionTimeSource.NEXT_ACTIVITY.name()));
        // Example: in 10:00, next activity 14:00, approved POD 12:30 and own out 11:45 from VC
        // give 11:45 VC; if the own out were 09:50, before the in time, it is ignored and 12:30
        // POD wins.
        if (record.getPodUploadedAtTimestamp() != null && (record.getIsPodApproved() == null || record.getIsPodApproved().equals(true))) {
          cwhOutTimes.add(Pair.of(record.getPodUploadedAtTimestamp(), DetentionTimeSource.POD_UPLOAD.name()));
        }
        if (!isTATApproachUsed(record, cwhMap)) {
          cwhOutTimes.add(Pair.of(record.getCwhOutTime(), record.getCwhOutTimeSource()));
        }
        Pair<DateTime, String> finalCwhOutTimeAndSource = getFinalCwhOutTimeInfo(record.getCwhInTime(), cwhOutTimes);
        if (finalCwhOutTimeAndSource != null) {
          record.setFinalCwhOutTime(finalCwhOutTimeAndSource.getLeft());
          record.setFinalCwhOutTimeSource(finalCwhOutTimeAndSource.getRight());
        }
      }
      // The final in time is copied even when no final out time was found; the lower cap may still
      // raise it later.
      record.setFinalCwhInTime(record.getCwhInTime());
      record.setFinalCwhInTimeSource(record.getCwhInTimeSource());
      log.info("{}: Final cwh in out calculated for pilot trip id {}, vnt id {}:", DETENTION_CALCULATION_MARKER,
          record.getPilotTripId(), record.getVehicleNodeTrackingId());
    }
  }

  /**
   * True when the fallback set a responsible hub, or when the in time would still qualify for the
   * fallback; either way the row's own cwh out time is left out of the candidates.
   */
  private boolean isTATApproachUsed(PilotPayoutDetentionAllowance pilotDetention, Map<Long, ClientWarehouse> cwhMap) {
    return (pilotDetention.getResponsibleHubId() != null) ||
        calculateFallbackTimestamp(pilotDetention.getCwhInTime() != null ? pilotDetention.getCwhInTime().getMillis() : null,
            pilotDetention.getCwhInTimeSource(), cwhMap.get(pilotDetention.getCwhId()).getLocationAccuracyNew());
  }

  /**
   * Tri-state: null when approval is unknown, true only for an approved POD at this row's cwh,
   * false otherwise.
   */
  private Boolean isPodUploaded(DestinationCwhPodUploadInfoDto uploadInfoDto, Long cwhId) {
    if (uploadInfoDto.getIsPodApproved() == null) {
      return null;
    } else {
      return uploadInfoDto.getIsPodApproved() && uploadInfoDto.getCwhId() != null && uploadInfoDto.getCwhId().equals(cwhId);
    }
  }

  //select min cwh out time which is greater than cwh in time, from the available cwh out times
  private Pair<DateTime, String> getFinalCwhOutTimeInfo(DateTime cwhInDateTime, List<Pair<DateTime, String>> cwhOutTimes) {
    Long minValidCwhOutTime = null;
    String minValidCwhOutTimeSource = null;
    Pair<DateTime, String> result = null;
    if (cwhInDateTime != null) {
      Long cwhInTime = cwhInDateTime.getMillis();
      // Null candidates, such as a missing next activity start, are dropped before taking the
      // minimum.
      List<Long> cwhOutTimesInMillis = cwhOutTimes.stream().filter(x -> x.getLeft() != null).map(x -> x.getLeft().getMillis())
          .collect(Collectors.toList());
      Optional<Long> minValidCwhOutTimeWrapper = cwhOutTimesInMillis.stream().filter(x -> x > cwhInTime).min(Long::compareTo);
      if (minValidCwhOutTimeWrapper.isPresent()) {
        minValidCwhOutTime = minValidCwhOutTimeWrapper.get();
      }
    }
    // On a tie the source of the first candidate with that time in list order is kept, so the
    // order of the candidate list sets priority. A null in time, or no candidate strictly after
    // it, gives null.
    if (minValidCwhOutTime != null) {
      Long minValidCwhOutTimeFinal = minValidCwhOutTime;
      minValidCwhOutTimeSource =
          cwhOutTimes.stream().filter(x -> x.getLeft() != null && minValidCwhOutTimeFinal.equals(x.getLeft().getMillis())).findFirst().get()
              .getRight();
      result = Pair.of(new DateTime(minValidCwhOutTimeFinal).withZone(ChronosConstants.IST), minValidCwhOutTimeSource);
    }
    return result;
  }

  //This cap is applied to ensure that the cwh out time doesn't exceed the duty's actual completion time
  private void applyUpperCapOnCwhOutTime(List<PilotPayoutDetentionAllowance> detentionAllowances, List<PilotActivity> activities,
      Map<Long, PilotDuty> dutyMap) {
    Map<Long, Long> activityIdToDutyIdMap =
        activities.stream().collect(Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotDutyId));
    for (PilotPayoutDetentionAllowance allowance : detentionAllowances) {
      // The duty is found via the previous activity, else the next one; rows with no duty or no
      // completion time are left as they are. Example: a final out of 22:00 with the duty
      // completed at 21:15 becomes 21:15 DUTY.
      Long activityId = allowance.getPreviousActivityId() != null ? allowance.getPreviousActivityId() : allowance.getNextActivityId();
      PilotDuty duty = dutyMap.get(activityIdToDutyIdMap.get(activityId));
      if (duty == null || duty.getActualCompletionTimestamp() == null) {
        log.warn("{}: Data inconsistency, no duty corrresponding activityid:{}, ", DETENTION_CALCULATION_MARKER, activityId);
        continue;
      }
      if (allowance.getFinalCwhOutTime() != null && allowance.getFinalCwhOutTime().isAfter(duty.getActualCompletionTimestamp())) {
        allowance.setFinalCwhOutTime(duty.getActualCompletionTimestamp());
        allowance.setFinalCwhOutTimeSource(DetentionTimeSource.DUTY.name());
      }
    }
  }

  /**
   * Raises the final in time to the duty's actual report time when it is earlier, with source
   * DUTY; example: reported 08:00 and final in 07:30 gives 08:00. Rows without a duty or report
   * time are skipped and logged as an error.
   */
  private void applyLowerCapOnCwhInTime(List<PilotPayoutDetentionAllowance> detentionAllowances, List<PilotActivity> activities,
      Map<Long, PilotDuty> dutyMap) {
    Map<Long, Long> activityIdToDutyIdMap =
        activities.stream().collect(Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotDutyId));
    for (PilotPayoutDetentionAllowance allowance : detentionAllowances) {
      Long activityId = allowance.getPreviousActivityId() != null ? allowance.getPreviousActivityId() : allowance.getNextActivityId();
      PilotDuty duty = dutyMap.get(activityIdToDutyIdMap.get(activityId));
      if (duty == null || duty.getActualReportTimestamp() == null) {
        log.error("{}: Data inconsistency, no duty corrresponding activityid:{}, ", DETENTION_CALCULATION_MARKER, activityId);
        continue;
      }
      if (allowance.getFinalCwhInTime() != null && allowance.getFinalCwhInTime().isBefore(duty.getActualReportTimestamp())) {
        allowance.setFinalCwhInTime(duty.getActualReportTimestamp());
        allowance.setFinalCwhInTimeSource(DetentionTimeSource.DUTY.name());
      }
    }
  }

  /**
   * This method groups the allowances by vehicle, orders them by vnt departure time and stop sequence, and corrects overlapping
   * final cwh in/out times between the allowances of each pair of adjacent vnts.
   */
  private List<PilotPayoutDetentionAllowance> postProcessData(List<PilotPayoutDetentionAllowance> detentionAllowances,
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackingDtos, Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap) {
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap = vehicleNodeTrackingDtos.stream()
        .collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    // The vehicle number comes from each row's vnt, so a row whose vnt is not in the list throws
    // here and fails the vehicle.
    detentionAllowances.stream().collect(Collectors.groupingBy(x -> vntMap.get(x.getVehicleNodeTrackingId()).getVehicleNumber()))
        .forEach((vehicle, allowanceList) -> {
          // Rows are ordered by vnt departure time, then stop sequence, so consecutive distinct
          // vnts are consecutive stops in time; a null departure time throws.
          allowanceList.sort((a1, a2) -> vntMap.get(a1.getVehicleNodeTrackingId()).getDepartureTimestamp()
              .equals(vntMap.get(a2.getVehicleNodeTrackingId()).getDepartureTimestamp()) ?
              vntMap.get(a1.getVehicleNodeTrackingId()).getStopSequence()
                  .compareTo(vntMap.get(a2.getVehicleNodeTrackingId()).getStopSequence()) :
              vntMap.get(a1.getVehicleNodeTrackingId()).getDepartureTimestamp()
                  .compareTo(vntMap.get(a2.getVehicleNodeTrackingId()).getDepartureTimestamp()));
          List<Long> distinctSortedVntIdList =
              allowanceList.stream().map(x -> x.getVehicleNodeTrackingId()).distinct().collect(Collectors.toList());
          Map<Long, List<PilotPayoutDetentionAllowance>> vntIdToAllowanceList =
              allowanceList.stream().collect(Collectors.groupingBy(PilotPayoutDetentionAllowance::getVehicleNodeTrackingId));
          // Only consecutive pairs are corrected, from earliest to latest, so a correction on one
          // pair changes the times the next pair sees.
          for (int i = 0; i < distinctSortedVntIdList.size() - 1; i++) {
            List<PilotPayoutDetentionAllowance> records = vntIdToAllowanceList.get(distinctSortedVntIdList.get(i));
            List<PilotPayoutDetentionAllowance> nextRecords = vntIdToAllowanceList.get(distinctSortedVntIdList.get(i + 1));
            // For each side the VC event is the first of that trip whose type is null or contained
            // in the first row's running status, e.g. STOPPED_AT_LOADING matches a
            // STOPPED_AT_LOADING_FAILURE row; its ignore list is what correctOverlapCases may
            // merge.
            CwhDetentionTimeDto vcRecord =
                journeyIdToTripNodeWaitingTimesMap.containsKey(records.get(0).getTripId()) ? journeyIdToTripNodeWaitingTimesMap
                    .get(records.get(0).getTripId()).stream()
                    .filter(x -> x.getEventType() == null || records.get(0).getTripRunningStatus().contains(x.getEventType())).findFirst()
                    .orElse(null) : null;
            CwhDetentionTimeDto vcNextRecord =
                journeyIdToTripNodeWaitingTimesMap.containsKey(nextRecords.get(0).getTripId()) ? journeyIdToTripNodeWaitingTimesMap
                    .get(nextRecords.get(0).getTripId()).stream().filter(x -> x.getEventType() == null || nextRecords.get(0).getTripRunningStatus()
                        .contains(x.getEventType())).findFirst().orElse(null) : null;
            correctOverlapCases(records, nextRecords, vcRecord, vcNextRecord);

            log.info("{}: Post processing completed for {} and {} pilot detentions on adjacent vnt ids {}, {}", DETENTION_CALCULATION_MARKER,
                records.size(), nextRecords.size(), distinctSortedVntIdList.get(i), distinctSortedVntIdList.get(i + 1));
          }
        });
    return detentionAllowances;
  }

  /**
   * Resolves overlap between two adjacent vnts, with a as earliest final in and b as latest final
   * out of the first, and c as earliest final in and d as latest final out of the second; the
   * overlap is b − c. Zero overlap marks the first vnt's unloading rows WFL-invalid, and a gap
   * changes nothing. Positive overlap splits at the midpoint and merges both VC ignore lists. Any
   * exception is logged without its stack trace, and the overlap computed so far is returned.
   */
  private Long correctOverlapCases(List<PilotPayoutDetentionAllowance> records, List<PilotPayoutDetentionAllowance> nextRecords,
      CwhDetentionTimeDto vcRecord, CwhDetentionTimeDto vcNextRecord) {
    Long overlapTime = 0L;
    try {
      PilotPayoutDetentionAllowance recordWithMinCwh1InTime =
          records.stream().filter(x -> x.getFinalCwhInTime() != null).min(Comparator.comparing(x -> x.getFinalCwhInTime())).orElse(null);
      PilotPayoutDetentionAllowance recordWithMaxCwh1OutTime =
          records.stream().filter(x -> x.getFinalCwhOutTime() != null).max(Comparator.comparing(x -> x.getFinalCwhOutTime())).orElse(null);
      PilotPayoutDetentionAllowance recordWithMinCwh2InTime =
          nextRecords.stream().filter(x -> x.getFinalCwhInTime() != null).min(Comparator.comparing(x -> x.getFinalCwhInTime())).orElse(null);
      PilotPayoutDetentionAllowance recordWithMaxCwh2OutTime =
          nextRecords.stream().filter(x -> x.getFinalCwhOutTime() != null).max(Comparator.comparing(x -> x.getFinalCwhOutTime())).orElse(null);
      if (recordWithMinCwh2InTime != null && recordWithMaxCwh1OutTime != null) {
        Long b = new Long(recordWithMaxCwh1OutTime.getFinalCwhOutTime().getMillis());
        String bSource = recordWithMaxCwh1OutTime.getFinalCwhOutTimeSource();
        Long c = new Long(recordWithMinCwh2InTime.getFinalCwhInTime().getMillis());
        String cSource = recordWithMinCwh2InTime.getFinalCwhInTimeSource();
        overlapTime = b - c;
        if (overlapTime == 0L) {
          records.forEach(x -> {
            if (DetentionType.UNLOADING.equals(getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), false))) {
              x.setIsWflValid(false);
            }
          });
        }
        if (overlapTime > 0L) {
          Long a = new Long(
              recordWithMinCwh1InTime != null && recordWithMinCwh1InTime.getFinalCwhInTime() != null ? recordWithMinCwh1InTime.getFinalCwhInTime()
                  .getMillis() : Long.MAX_VALUE);
          Long d = new Long(
              recordWithMaxCwh2OutTime != null && recordWithMaxCwh2OutTime.getFinalCwhOutTime() != null ? recordWithMaxCwh2OutTime.getFinalCwhOutTime()
                  .getMillis() : Long.MIN_VALUE);
          Long minUnloadingStartTime = Math.min(a, c);
          String minUnloadingStartTimeSource = minUnloadingStartTime.equals(c) ? cSource : recordWithMinCwh1InTime.getFinalCwhInTimeSource();
          // Example: a 10:00, b 12:00, c 11:00, d 13:00 give an overlap of 1h and a midpoint of
          // 11:30; first-vnt rows become 10:00–11:30 and second-vnt rows 11:30–13:00, with the
          // moved boundaries tagged by overlapAdjusment.
          Long overlapMidTime = b - (overlapTime / 2);
          Long maxLoadingEndTime = Math.max(b, d);
          String maxLoadingEndTimeSource = maxLoadingEndTime.equals(b) ? bSource : recordWithMaxCwh2OutTime.getFinalCwhOutTimeSource();
          records.forEach(x -> {
            x.setFinalCwhInTime(new DateTime(minUnloadingStartTime).withZone(ChronosConstants.IST));
            x.setFinalCwhInTimeSource(minUnloadingStartTime.equals(c) ? cSource : minUnloadingStartTimeSource);
            // A first-vnt row's out time is cut only when it runs past the midpoint, and cut
            // unloading rows also lose WFL; every first-vnt row gets min(a, c) as in time.
            if (x.getFinalCwhOutTime() == null || x.getFinalCwhOutTime().isAfter(overlapMidTime)) {
              x.setFinalCwhOutTime(new DateTime(overlapMidTime).withZone(ChronosConstants.IST));
              x.setFinalCwhOutTimeSource(bSource.concat(overlapAdjusment));
              if (DetentionType.UNLOADING.equals(getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), false))) {
                x.setIsWflValid(false);
              }
            }
          });
          nextRecords.forEach(x -> {
            // Second-vnt rows get the midpoint as in time only when they start before it, while
            // each of them gets max(b, d) as out time.
            if (x.getFinalCwhInTime() == null || x.getFinalCwhInTime().isBefore(overlapMidTime)) {
              x.setFinalCwhInTime(new DateTime(overlapMidTime).withZone(ChronosConstants.IST));
              x.setFinalCwhInTimeSource(cSource.concat(overlapAdjusment));
            }
            x.setFinalCwhOutTime(new DateTime(maxLoadingEndTime).withZone(ChronosConstants.IST));
            x.setFinalCwhOutTimeSource(maxLoadingEndTime.equals(b) ? bSource : maxLoadingEndTimeSource);
          });
          // Both VC events end up sharing one merged ignore list, so calcIgnoreMillis can subtract
          // stretches recorded at either stop, within each row's own window.
          List<GpsInOutTimestamps> updatedIgnoreMillisList = new ArrayList<>();
          if (vcRecord != null && !CollectionUtils.isEmpty(vcRecord.getIgnoreGpsInOutTimeList())) {
            updatedIgnoreMillisList.addAll(vcRecord.getIgnoreGpsInOutTimeList());
          }
          if (vcNextRecord != null && !CollectionUtils.isEmpty(vcNextRecord.getIgnoreGpsInOutTimeList())) {
            updatedIgnoreMillisList.addAll(vcNextRecord.getIgnoreGpsInOutTimeList());
          }
          if (vcRecord != null) {
            vcRecord.setIgnoreGpsInOutTimeList(updatedIgnoreMillisList);
          }
          if (vcNextRecord != null) {
            vcNextRecord.setIgnoreGpsInOutTimeList(updatedIgnoreMillisList);
          }
        }
      }
    } catch (Exception ex) {
      log.warn("Error experienced while correcting overlap for vnts: {}, {}, overlap time: {}", records.get(0).getVehicleNodeTrackingId(),
          nextRecords.get(0).getVehicleNodeTrackingId(), overlapTime);
    }
    return overlapTime;
  }

  /**
   * Per pilot, removes duplicate rows, then sets the loading/unloading time (final out minus final
   * in minus ignored GPS time) and the WFL time on each remaining row. The deduplicated lists are
   * added to the result before the times are set, which works because the same row objects are
   * updated.
   */
  private List<PilotPayoutDetentionAllowance> calculateDetentionAllowance(
      List<PilotPayoutDetentionAllowance> detentionAllowanceList,
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackings, Map<Long, List<CwhDetentionTimeDto>> journeyIdToVcInfoMap,
      List<PilotActivity> activities, List<PilotActivityPlan> activityPlans) {
    Map<Long, List<PilotPayoutDetentionAllowance>> pilotIdToDetentionAllowanceMap =
        detentionAllowanceList.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vehicleNodeTrackings.stream().collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    Map<Long, PilotActivity> activityMap = activities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap =
        activityPlans.stream().filter(x -> x.getVehicleNodeTrackingId() != null)
            .collect(Collectors.groupingBy(PilotActivityPlan::getVehicleNodeTrackingId));

    Map<Long, List<PilotActivityPlan>> activityIdToPlanMap =
        activityPlans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));
    List<PilotPayoutDetentionAllowance> newList = new ArrayList<>();
    for (Map.Entry<Long, List<PilotPayoutDetentionAllowance>> entry : pilotIdToDetentionAllowanceMap.entrySet()) {
      List<PilotPayoutDetentionAllowance> detentionAllowances = entry.getValue();
      // Deduplication is per pilot, so two pilots on the same stop both keep their rows.
      detentionAllowances = removeDuplicatesForSinglePilot(detentionAllowances);
      newList.addAll(detentionAllowances);
      for (int i = 0; i < detentionAllowances.size(); i++) {
        PilotPayoutDetentionAllowance record = detentionAllowances.get(i);
        DetentionType detentionType = getDetentionTypeFromTripRunningStatus(record.getTripRunningStatus(), false);
        // The VC event for a row is the first of its trip with no type or the same base type; its
        // ignore list feeds calcIgnoreMillis.
        CwhDetentionTimeDto recordVcInfo =
            journeyIdToVcInfoMap.containsKey(record.getTripId()) ? journeyIdToVcInfoMap.get(record.getTripId()).stream().filter(
                x -> x.getEventType() == null || getDetentionTypeFromTripRunningStatus(x.getEventType(), false)
                    .equals(detentionType)).findFirst().orElse(null) : null;
        record.setLulTimeInMillis(calculateLoadingUnloadingDetentionAllowance(record, recordVcInfo));
        // The plan used for WFL is the one on this vnt whose activity belongs to this row's pilot.
        PilotActivityPlan relevantPlan =
            vntIdToActivityPlanMap.get(record.getVehicleNodeTrackingId()).stream().filter(
                x -> activityMap.get(x.getPilotActivityId()).getPilotId().equals(record.getPilotId())).findFirst().orElse(null);
        record.setWflTimeInMillis(calculateWaitForLoadDetentionAllowance(record, relevantPlan, activityMap, activityIdToPlanMap, vntMap));
        log.info("{}: Detention time calculated for pilot trip id={} and vnt id={}", DETENTION_CALCULATION_MARKER, record.getPilotTripId(),
            record.getVehicleNodeTrackingId());
      }
    }
    return newList;
  }

  //We are removing duplicated cwh vnts if any.
  List<PilotPayoutDetentionAllowance> removeDuplicatesForSinglePilot(List<PilotPayoutDetentionAllowance> detentionAllowances) {
    // Sorting in place by previous activity id, or next when there is none, puts a pilot's rows
    // for the same stop next to each other; a row with neither id throws in the comparator. A row
    // is dropped when trip, vnt and running status match the last kept row. Example: three
    // STOPPED_AT_UNLOADING rows on the same vnt of one trip keep only the first.
    detentionAllowances.sort(Comparator.comparing(x -> x.getPreviousActivityId() != null ? x.getPreviousActivityId() : x.getNextActivityId()));
    if (!CollectionUtils.isEmpty(detentionAllowances)) {
      PilotPayoutDetentionAllowance previousRecord = detentionAllowances.get(0);
      List<PilotPayoutDetentionAllowance> removeList = new ArrayList<>();
      for (int i = 1; i < detentionAllowances.size(); i++) {
        if (detentionAllowances.get(i).getTripId().equals(previousRecord.getTripId())
            && detentionAllowances.get(i).getVehicleNodeTrackingId().equals(previousRecord.getVehicleNodeTrackingId()) && detentionAllowances
            .get(i).getTripRunningStatus().equals(previousRecord.getTripRunningStatus())) {
          removeList.add(detentionAllowances.get(i));
        } else {
          previousRecord = detentionAllowances.get(i);
        }
      }
      detentionAllowances.removeAll(removeList);
    }
    return detentionAllowances;
  }

  /**
   * Loading/unloading time is final out minus final in. It stays 0 when either is missing, a
   * negative span is returned as is, and only a positive span has ignored GPS time subtracted and
   * recorded on the row. Example: 10:00–13:00 with 45 minutes ignored gives 8,100,000 ms. Errors
   * are logged and the value reached so far is returned.
   */
  private Long calculateLoadingUnloadingDetentionAllowance(PilotPayoutDetentionAllowance record, CwhDetentionTimeDto vcInfo) {
    Long lulDetentionInMillis = 0L;
    try {
      Long minValidCwhOutTime = (record.getFinalCwhOutTime() != null) ? record.getFinalCwhOutTime().getMillis() : null;
      if (minValidCwhOutTime != null && record.getFinalCwhInTime() != null) {
        lulDetentionInMillis = minValidCwhOutTime - record.getFinalCwhInTime().getMillis();
      }
      if (lulDetentionInMillis > 0L) {
        Long ignoreMillis = calcIgnoreMillis(record.getFinalCwhInTime() != null ? record.getFinalCwhInTime().getMillis() : null,
            record.getFinalCwhOutTime() != null ? record.getFinalCwhOutTime().getMillis() : null,
            vcInfo != null ? vcInfo.getIgnoreGpsInOutTimeList() : new ArrayList<>());
        lulDetentionInMillis = lulDetentionInMillis - ignoreMillis;
        record.setIgnoreMillis(ignoreMillis);
      }
    } catch (Exception ex) {
      log.error("Error experienced while calculating loading/unloading detention, for record:{}", record.toString());
    }
    return lulDetentionInMillis;
  }

  /**
   * WFL applies only to a STOPPED_AT_UNLOADING row that is still WFL-valid, has a final out source
   * and a next activity, and whose vnt's stop sequence equals its max sequence. The end time comes
   * from getNextActivityAndEndTimeForWflCalculation over later activities of the same duty, and
   * WFL is end − final out − MINIMUM_WAIT_HOURS_FOR_WFL_PAYMENT_IN_MILLIS, which can be negative.
   * Errors are logged and the value reached so far is returned.
   */
  private Long calculateWaitForLoadDetentionAllowance(PilotPayoutDetentionAllowance record, PilotActivityPlan relevantPlan,
      Map<Long, PilotActivity> activityMap, Map<Long, List<PilotActivityPlan>> activityPlanMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    Long wflDetentionInMillis = 0L;
    try {
      VehicleNodeTrackingDetentionAllowanceDto relevantVnt = vntMap.get(relevantPlan.getVehicleNodeTrackingId());
      if ((record.getIsWflValid() == null || record.getIsWflValid()) && TripNodeEventType.STOPPED_AT_UNLOADING.name()
          .equals(record.getTripRunningStatus())
          && record.getFinalCwhOutTimeSource() != null && record.getNextActivityId() != null && relevantVnt.getStopSequence()
          .equals(relevantVnt.getMaxSequence())) {
        Long minCwhOutTime = record.getFinalCwhOutTime() != null ? record.getFinalCwhOutTime().getMillis() : null;
        // The chain starts from the row's previous activity and looks only at later activities of
        // the same duty; when none exist the next call throws and WFL stays 0.
        PilotActivity startingActivity = activityMap.get(record.getPreviousActivityId());
        List<PilotActivity> relevantActivities = activityMap.values().
            stream().filter(
            x -> x.getPilotDutyId().equals(startingActivity.getPilotDutyId()) && x.getId() > startingActivity.getId()).
            collect(Collectors.toList());
        Pair<PilotActivity, Long> nextActivityAndWflEndTime =
            getNextActivityAndEndTimeForWflCalculation(new ArrayList<>(vntMap.values()),
                activityPlanMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()),
                relevantActivities, startingActivity.getVehicleNumber(), startingActivity);
        if (minCwhOutTime != null) {
          wflDetentionInMillis = nextActivityAndWflEndTime.getRight() - minCwhOutTime -
              PilotPayoutCalculationConstants.MINIMUM_WAIT_HOURS_FOR_WFL_PAYMENT_IN_MILLIS;
          record.setWflEndTime(new DateTime(nextActivityAndWflEndTime.getRight()));
          // Example with M as the minimum: end − out of 1.5M gives 0.5M; if the next activity's
          // first tracked stop was created by someone other than the system user, any result below
          // M, including that 0.5M, becomes 0.
          if (isNodeAdditionManual(activityPlanMap.get(nextActivityAndWflEndTime.getLeft().getId()), vntMap) && wflDetentionInMillis <
              PilotPayoutCalculationConstants.MINIMUM_WAIT_HOURS_FOR_WFL_PAYMENT_IN_MILLIS) {
            wflDetentionInMillis = 0L;
          }
        }
      }
    } catch (Exception ex) {
      log.error("Error experienced while calculating wait for load detention for record: {}, wfl: {}",
          record.toString(), wflDetentionInMillis, ex);
    }
    return wflDetentionInMillis;
  }

  //Returns the plans of the activities chained from the starting activity (next activity starts where the previous one ended,
  //otherwise the next one by id), each activity's plans sorted by node sequence.
  @Override
  public List<PilotActivityPlan> getSortedActivityPlansOfPilot(PilotActivity startingActivity, List<PilotActivity> activities, List<PilotActivityPlan> activityPlans) {
    List<PilotActivityPlan> sortedRelevantPlans = new ArrayList<>();
    if (!CollectionUtils.isEmpty(activities) && !CollectionUtils.isEmpty(activityPlans)) {
      // Without a starting activity the lowest-id one is used.
      if (startingActivity == null) {
        startingActivity = activities.stream().min(Comparator.comparing(PilotActivity::getId)).orElse(null);
      }
      List<PilotActivity> sortedRelevantActivities = new ArrayList<>();
      PilotActivity previousActivity = startingActivity;
      while (previousActivity != null) {
        sortedRelevantActivities.add(previousActivity);
        PilotActivity currentActivity = previousActivity;
        // Each step prefers the lowest-id unused activity that starts where the current one ended,
        // else the lowest-id unused activity with a larger id; the loop ends because each step
        // adds a new activity. Unused activities with smaller ids are reached only through a node
        // link.
        previousActivity = activities.stream()
            .filter(x -> !sortedRelevantActivities.contains(x) && x.getStartNode().equals(currentActivity.getEndNode()))
            .min(Comparator.comparing(PilotActivity::getId)).orElse(
                activities.stream().filter(x -> !sortedRelevantActivities.contains(x) && x.getId() > currentActivity.getId())
                    .min(Comparator.comparing(PilotActivity::getId)).orElse(null));
      }
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap = activityPlans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));
      // Activities without plans are skipped; the rest contribute their plans in node-sequence
      // order.
      sortedRelevantPlans =
          sortedRelevantActivities.stream().filter(x -> activityIdToPlansMap.containsKey(x.getId())).map(x -> activityIdToPlansMap.get(x.getId())
              .stream().sorted(Comparator.comparing(PilotActivityPlan::getNodeSequence)).collect(Collectors.toList())).flatMap(Collection::stream)
              .collect(Collectors.toList());
    }
    return sortedRelevantPlans;
  }

  /**
   * Finds the next activity after the starting activity and the wait-for-load end time: the next activity's completion time when
   * it is valid, otherwise its creation time.
   */
  private Pair<PilotActivity, Long> getNextActivityAndEndTimeForWflCalculation(
      List<VehicleNodeTrackingDetentionAllowanceDto> vntList, List<PilotActivityPlan> activityPlans,
      List<PilotActivity> relevantActivites, String vehicleNumber, PilotActivity startingActivity) throws PrimeException {
    if (CollectionUtils.isEmpty(relevantActivites)) {
      throw new PrimeException("Relevant activities cannot be empty!");
    }
    // The starting activity's own plans are excluded, leaving the plans of later activities in
    // chain order.
    List<PilotActivityPlan> sortedRelevantPlans = getSortedActivityPlansOfPilot(startingActivity, relevantActivites, activityPlans).stream()
        .filter(x -> !x.getPilotActivityId().equals(startingActivity.getId()))
        .collect(Collectors.toList());
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vntList.stream().collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    Map<Long, PilotActivity> activityMap =
        relevantActivites.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    // Default result when no end plan is met: the first activity in the list as given.
    PilotActivity nextActivity = relevantActivites.get(0);
    Boolean isActivityValid = false;
    for (int i = 0; i < sortedRelevantPlans.size(); i++) {
      PilotActivityPlan activityPlan = sortedRelevantPlans.get(i);
      PilotActivityPlan nextActivityPlan = (i + 1 < sortedRelevantPlans.size()) ? sortedRelevantPlans.get(i + 1) : null;
      // Only each activity's end plan, whose node sequence equals its max sequence, is checked.
      // The walk continues past an activity whose end vnt is outside this vehicle's loaded vnts or
      // is an indent-cancellation dry run, and stops as invalid when the end plan has no vnt, the
      // activity is on another vehicle, or the end vnt is any other loaded vnt.
      if (activityPlan.getNodeSequence().equals(activityPlan.getMaxSequence())) {
        nextActivity = activityMap.get(activityPlan.getPilotActivityId());
        if (activityPlan.getVehicleNodeTrackingId() == null) {
          isActivityValid = false;
          break;
        }
        if (!vehicleNumber.equals(nextActivity.getVehicleNumber())) {
          isActivityValid = false;
          break;
        }
        if (activityPlan.getVehicleNodeTrackingId() != null && !vntMap.containsKey(activityPlan.getVehicleNodeTrackingId())) {
          isActivityValid = true;
        } else if (isJourneyPartOfIndentCancellation(vntMap.get(activityPlan.getVehicleNodeTrackingId()),
            nextActivityPlan != null && nextActivityPlan.getVehicleNodeTrackingId() != null ?
                vntMap.get(nextActivityPlan.getVehicleNodeTrackingId()) : null)) {
          isActivityValid = true;
          log.info("PAYOUT: Indent cancellation event for vnt id={}, pilot id={}",
              nextActivityPlan != null ? nextActivityPlan.getVehicleNodeTrackingId() : null, nextActivity.getPilotId());
        } else {
          isActivityValid = false;
          break;
        }
      }
    }
    // When valid and completed, the end time is the last checked activity's completion; otherwise
    // it is that activity's creation time. Example: if the walk stops invalid at activity B, the
    // end time is B's creation time.
    return Pair.of(nextActivity,
        isActivityValid && nextActivity.getActualCompletionTime() != null ? nextActivity.getActualCompletionTime().getMillis() :
            nextActivity.getCreatedTimestamp().getMillis());
  }

  /**
   * True when the end vnt is a post trip dry run at a cwh on a non-trip journey that is not followed by a trip of the same vehicle.
   */
  private boolean isJourneyPartOfIndentCancellation(VehicleNodeTrackingDetentionAllowanceDto endVnt, VehicleNodeTrackingDetentionAllowanceDto nextVnt) {
    boolean result;
    // Example: an end vnt on a NON_TRIP journey at a cwh with duty type POST_TRIP_DRYRUN, followed
    // by a TRIP vnt of another vehicle or by none, gives true; followed by a TRIP vnt of the same
    // vehicle it gives false. A TRIP end vnt gives false.
    if (!endVnt.getJourneyType().equals(JourneyType.TRIP) && (nextVnt == null || !nextVnt.getJourneyType().equals(JourneyType.TRIP)
        || !endVnt.getVehicleNumber().equals(nextVnt.getVehicleNumber()))) {
      result = endVnt.getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && endVnt.getVehicleDutyType().equals(VehicleDutyType.POST_TRIP_DRYRUN);
    } else {
      result = false;
    }
    return result;
  }

  private Boolean isNodeAdditionManual(List<PilotActivityPlan> plans, Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    Boolean result = false;
    // The next activity's first plan with a vnt, by node sequence, decides; a vnt missing from the
    // map throws inside the try, is logged and counts as not manual.
    PilotActivityPlan nextPlan =
        plans.stream().sorted(Comparator.comparing(PilotActivityPlan::getNodeSequence)).filter(x -> x.getVehicleNodeTrackingId() != null).findFirst()
            .orElse(null);
    if (nextPlan != null) {
      try {
        VehicleNodeTrackingDetentionAllowanceDto vnt = vntMap.get(nextPlan.getVehicleNodeTrackingId());
        result = vnt.getCreatedBy() != null && !vnt.getCreatedBy().equals(Constants.SYSTEM_USER);
      } catch (Exception ex) {
        log.warn("Next plan with id:{}, corresponds to a deleted trip/non-trip", nextPlan.getId());
      }
    }
    return result;
  }

  /**
   * Sums ignored GPS time inside the window. An interval counts only if it ends after the start
   * and begins before the end; duplicates are dropped, and the first and last intervals are
   * clipped to the window. Example: window 10:00–13:00 with 09:30–10:30 and 12:45–13:15 gives 30 +
   * 15 = 45 min. A null bound leaves that side open, and clipping changes only copies of the
   * intervals.
   */
  public Long calcIgnoreMillis(Long startTimestamp, Long endTimestamp, List<GpsInOutTimestamps> ignoreGpsInOutList) {
    Long result = 0L;
    if (!CollectionUtils.isEmpty(ignoreGpsInOutList)) {
      // Intervals that only touch the window at an endpoint are dropped because both checks are
      // strict; distinct relies on GpsInOutTimestamps equality.
      ignoreGpsInOutList = ignoreGpsInOutList.stream()
          .filter(x -> (startTimestamp == null || x.getGpsOutTimestamp().isAfter(startTimestamp)) &&
              (endTimestamp == null || x.getGpsInTimeStamp().isBefore(endTimestamp)))
          .distinct()
          .map(x -> new GpsInOutTimestamps(x.getGpsInTimeStamp(), x.getGpsOutTimestamp()))
          .sorted(Comparator.comparing(x -> x.getGpsInTimeStamp())).collect(Collectors.toList());
      if (!CollectionUtils.isEmpty(ignoreGpsInOutList)) {
        if (startTimestamp != null && ignoreGpsInOutList.get(0).getGpsInTimeStamp().isBefore(startTimestamp)) {
          ignoreGpsInOutList.get(0).setGpsInTimeStamp(new DateTime(startTimestamp).withZone(ChronosConstants.IST));
        }
        if (endTimestamp != null && ignoreGpsInOutList.get(ignoreGpsInOutList.size() - 1).getGpsOutTimestamp().isAfter(endTimestamp)) {
          ignoreGpsInOutList.get(ignoreGpsInOutList.size() - 1).setGpsOutTimestamp(new DateTime(endTimestamp).withZone(ChronosConstants.IST));
        }
        for (GpsInOutTimestamps currentGpsInOutTimes : ignoreGpsInOutList) {
          result = result + (currentGpsInOutTimes.getGpsOutTimestamp().getMillis() - currentGpsInOutTimes.getGpsInTimeStamp().getMillis());
        }
      }
    }
    return result;
  }

  /**
   * This method derives a cwh in or out time from a node's out or in time, shifted by the hop travel time between the node and the
   * responsible hub plus the responsible hub to cwh allowance.
   */
  public Long calculateUsingTatFromResponsibleHub(NodeDto node, DateTime nodeInOrOutTime, Long responsibleHubId,
      String vehicleType, boolean isCwhIn) {
    Long cwhInOrOutTime = null;
    if (node != null && responsibleHubId != null) {
      // For the in time the hop runs from the node to the hub as a PITSTOP and is added to the
      // node's out time; for the out time the hop runs from the hub to the node and is subtracted
      // from the node's in time. The hop duration depends on the vehicle type. Example: node out
      // 10:00 with a 2h hop gives an in time of 12:00 plus
      // RESPONSIBLE_HUB_TO_CWH_DISTANCE_IN_MILLIS. Null when any input or the polyline is missing.
      if (isCwhIn) {
        HopPolylineDto hopPolylineIn = hopPolylineService.getHopPolyline(node,
            new NodeDto(responsibleHubId, NodeType.PITSTOP), false);
        if (null != hopPolylineIn && nodeInOrOutTime != null) {
          cwhInOrOutTime = nodeInOrOutTime.getMillis() + hopPolylineIn.getDeltaMillis(vehicleType) +
              PilotPayoutCalculationConstants.RESPONSIBLE_HUB_TO_CWH_DISTANCE_IN_MILLIS;
        }
      } else {
        HopPolylineDto hopPolylineOut =
            hopPolylineService.getHopPolyline(new NodeDto(responsibleHubId, NodeType.PITSTOP), node, false);
        if (null != hopPolylineOut && nodeInOrOutTime != null) {
          cwhInOrOutTime =
              nodeInOrOutTime.getMillis() - (hopPolylineOut.getDeltaMillis(vehicleType) +
                  PilotPayoutCalculationConstants.RESPONSIBLE_HUB_TO_CWH_DISTANCE_IN_MILLIS);
        }
      }
    }
    return cwhInOrOutTime;
  }
}
