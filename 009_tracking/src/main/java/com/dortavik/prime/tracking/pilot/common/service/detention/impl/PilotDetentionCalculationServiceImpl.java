/*
 * Computes detention allowance records for pilots at CWH stops from tracking, activity and duty
 * data, and returns only records for the requested pilot trips. Trips are fetched in batches and
 * grouped by vehicle. For each vehicle the code also pulls its earlier trips, duties, activities,
 * active plans, vnt rows, next-trip relations, VC waiting intervals and POD info. preprocessData
 * makes records and fills CWH in/out times, postProcessData splits overlaps between adjacent
 * stops, and calculateDetentionAllowance sets LUL and WFL millis. The per-journey VC map is shared
 * across these stages and mutated by splitting and overlap correction.
 */
package com.dortavik.prime.tracking.pilot.common.service.detention.impl;

import static com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants.IST;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.NodeInOutInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDetentionNodeInOutInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDetentionAllowanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.CwhDetentionTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.DestinationCwhPodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.GpsInOutTimestamps;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.NextTripRelationDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionTimeSource;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.TripNodeEventType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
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
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.detention.PilotDetentionCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.VariableBonusMasterService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

//CHECKSTYLE:OFF
@Service
public class PilotDetentionCalculationServiceImpl implements PilotDetentionCalculationService {

  private static final Logger log = LoggerFactory.getLogger(PilotDetentionCalculationServiceImpl.class);
  /**
   * Prefix placed on the log lines of a detention run so its entries can be filtered together.
   */
  private static final String DETENTION_CALCULATION_MARKER = "PILOT DETENTION CALCULATION";

  @Autowired private PilotTripHistoryService tripHistoryService;
  @Autowired private VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired private ActivityPlanService activityPlanService;
  @Autowired private ActivityService activityService;
  @Autowired private PilotActionService pilotActionService;
  @Autowired private PseActionLogRepository pseActionLogRepository;
  @Autowired private DutyService dutyService;
  @Autowired private VehicleInternalService vehicleInternalService;
  @Autowired private PilotTripService tripService;
  @Autowired private ClientWarehouseService clientWarehouseService;
  @Autowired private HopPolylineService hopPolylineService;
  @Autowired private VariableBonusMasterService variableBonusMasterService;
  /**
   * Suffix that correctOverlapCases appends to a time source when it moves a final in or out time
   * to resolve overlap with the adjacent stop. For example, VC becomes VC_WITH_OVERLAP_ADJUSTMENT.
   */
  private static final String OVERLAP_ADJUSTMENT = "_WITH_OVERLAP_ADJUSTMENT";

  /**
   * The map is keyed by next journey id, so a lookup returns the relation whose predecessor is
   * rel.getJourneyId(). When that predecessor is not a TRIP, the method steps back again. Example:
   * trip T3 follows non-trip N2, which follows trip T1. Then map[T3] gives N2 (NON_TRIP), map[N2]
   * gives T1 (TRIP), and the result is T1. It returns null when no relation points at the journey.
   */
  private Long getPreviousJourneyIdFromNextTripRelationMapForJourneyId(Long journeyId, Map<Long, NextTripRelationDto> nextJourneyIdToNextTripRelationMap) {
    Long previousTripId = null;
    NextTripRelationDto rel = nextJourneyIdToNextTripRelationMap.get(journeyId);
    int i = 0;
    // At most ten extra hops are taken, which also stops a cyclic chain. If the cap is reached,
    // the journey id of whatever relation is current is returned, even when it is not a TRIP.
    while(rel != null && rel.getJourneyType() != JourneyType.TRIP && i<10) {
      rel = nextJourneyIdToNextTripRelationMap.get(rel.getJourneyId());
      i++;
    }
    if (rel != null) {
      previousTripId = rel.getJourneyId();
    }
    return previousTripId;
  }

  @Override
  public List<PilotPayoutDetentionAllowance> generateDetentionAllowanceForPilotTripIds(List<Long> pilotTripIds) {
    List<PilotPayoutDetentionAllowance> result = new ArrayList<>();

    if (!CollectionUtils.isEmpty(pilotTripIds)) {
      // One timestamp is taken for the whole run, so every vehicle uses the same relation window
      // end and the same active bonus master lookup.
      DateTime now = DateTime.now();

      log.info("{}: Calculating pilot detention for trip ids of size {}", DETENTION_CALCULATION_MARKER,
          pilotTripIds.size());

      List<PilotTrip> completeTrips = new ArrayList<>();
      // Ids are de-duplicated first and then fetched 5,000 at a time, which bounds the size of
      // each trip query.
      List<List<Long>> pilotTripIdBatches =
          ListUtils.getChunkList(pilotTripIds.stream().distinct().collect(Collectors.toList()),
              5_000);
      pilotTripIdBatches.forEach(pilotTripIdBatch -> {
        List<PilotTrip> trips = tripService.getByIdIn(pilotTripIdBatch);
        completeTrips.addAll(trips);
      });

      // Grouping by vehicle number lets each vehicle's chain of stops, trips and overlaps be
      // processed on its own.
      Map<String, List<PilotTrip>> vehicleToPilotTripsMap =
          completeTrips.stream().collect(Collectors.groupingBy(PilotTrip::getVehicleNumber));

      vehicleToPilotTripsMap.forEach((vehicleNumber, pilotTrips) -> {
        // A failure for one vehicle is logged and that vehicle contributes nothing. The other
        // vehicles are still processed and added.
        try {
          result.addAll(
              generateDetentionAllowanceForPilotTripIdsOfVehicle(pilotTrips, vehicleNumber, now));
        } catch (Exception ex) {
          log.error("{}: Exception experienced while calculating detention for vehicle {} ",
              DETENTION_CALCULATION_MARKER, vehicleNumber, ex);
        }
      });
    }

    return result;
  }

  /**
   * Builds all detention records for one vehicle, including records for earlier trips that serve
   * only as context, and returns those that belong to the given pilot trips. It returns an empty
   * list when no trips are given or no active bonus master exists.
   */
  private List<PilotPayoutDetentionAllowance> generateDetentionAllowanceForPilotTripIdsOfVehicle(
      List<PilotTrip> pilotTrips, String vehicleNumber, DateTime now) {
    List<PilotPayoutDetentionAllowance> detentionAllowances = new ArrayList<>();

    if (!CollectionUtils.isEmpty(pilotTrips)) {
      log.info("{}: Calculating detention for vehicle number:{}", DETENTION_CALCULATION_MARKER,
          vehicleNumber);

      List<PilotTrip> completeTrips = new ArrayList<>();
      // The earliest completed trip is the anchor for fetching earlier trips on the same vehicle.
      // Their unloading stops are needed to infer loading in-times and to detect overlaps. If no
      // trip has a completion time, no earlier trips are added.
      PilotTrip earliestTripOnVehicle =
          pilotTrips.stream().filter(x -> x.getActualCompletionTime() != null).min(
              Comparator.comparing(PilotTrip::getActualCompletionTime)).orElse(null);

      if (earliestTripOnVehicle != null) {
        completeTrips.addAll(
            tripService.getPreviousTripsOnSameVehicleForPilotTrip(earliestTripOnVehicle, null));
      }

      // Earlier trips and the requested trips are merged into one list. An id may appear twice,
      // which the trip map in calculateUsingFallbackApproach resolves by keeping the first entry.
      completeTrips.addAll(pilotTrips);

      // Context is loaded in a chain: duties of all trips, then their activities, then the active
      // plans of those activities. Every later lookup by activity or duty relies on these three
      // lists.
      List<PilotDuty> duties = dutyService.getPilotDutiesById(new ArrayList<>(
          completeTrips.stream().map(PilotTrip::getPilotDutyId).collect(Collectors.toSet())));
      List<PilotActivity> activities =
          activityService.getPilotActivitiesByDutyIdIn(duties.stream().map(PilotDuty::getId).collect(
              Collectors.toList()));
      List<Long> pilotActivityIds =
          activities.stream().map(PilotActivity::getId).collect(Collectors.toList());
      List<PilotActivityPlan> activityPlans =
          activityPlanService.findAllActivePlanByPilotActivityIdIn(pilotActivityIds);

      // Only plans linked to a vnt row can be matched to vehicle tracking, so plans without one
      // are dropped from this id list.
      List<Long> vntIds =
          activityPlans.stream().filter(x -> x.getVehicleNodeTrackingId() != null).map(
              PilotActivityPlan::getVehicleNodeTrackingId).distinct().collect(Collectors.toList());

      List<VehicleNodeTrackingIdJourneyIdDto> vehicleNodeTrackingIdJourneyIdDtos =
          vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(vntIds);
      log.info("{}: vnt size {}", DETENTION_CALCULATION_MARKER,
          vehicleNodeTrackingIdJourneyIdDtos.size());

      // Journey ids are split by type because the tracking service takes trip and non-trip ids as
      // separate arguments.
      List<Long> tripIds =
          vehicleNodeTrackingIdJourneyIdDtos.stream().filter(x -> x.getJourneyType().equals(
              JourneyType.TRIP)).map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId).distinct().collect(
              Collectors.toList());

      List<Long> nonTripIds =
          vehicleNodeTrackingIdJourneyIdDtos.stream().filter(x -> x.getJourneyType().equals(
              JourneyType.NON_TRIP)).map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId).distinct().collect(
              Collectors.toList());

      // Only tracking rows of this vehicle are kept, so later stop ordering and overlap checks
      // compare stops of one vehicle.
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackingDtosFinal =
          vehicleTrackingTriggerService.getVehicleTrackingInfoByJourneyIds(tripIds, nonTripIds).stream().filter(
              x -> x.getVehicleNumber().equals(vehicleNumber)).collect(Collectors.toList());

      log.info("{}: vnt size {}", DETENTION_CALCULATION_MARKER,
          vehicleNodeTrackingIdJourneyIdDtos.size());

      // TRIP journeys that remain after the vehicle filter are the only ones whose VC waiting
      // intervals and POD info are fetched.
      List<Long> filteredTripIds =
          vehicleNodeTrackingDtosFinal.stream().filter(x -> x.getJourneyType().equals(
              JourneyType.TRIP)).map(VehicleNodeTrackingDetentionAllowanceDto::getJourneyId).distinct().collect(
              Collectors.toList());

      //Fetching next Trip relations
      DateTime vehicleNodeTrackingCreatedTime =
          vehicleNodeTrackingDtosFinal.stream().sorted(Comparator.comparing(
              VehicleNodeTrackingDetentionAllowanceDto::getCreatedTimestamp)).findFirst().get().getCreatedTimestamp();

      List<NextTripRelationDto> nextTripRelationDtos =
          vehicleTrackingTriggerService.getNextTripRelationsBetweenForVehicle(
              vehicleNodeTrackingCreatedTime.getMillis(),
              now.getMillis(),
              vehicleNumber);
      // Keyed by the relation's own journey id, so the map answers "what comes after this
      // journey". A duplicate journey id makes toMap throw, which skips the vehicle.
      Map<Long, NextTripRelationDto> journeyIdToNextTripRelationMap =
          nextTripRelationDtos.stream().collect(Collectors.toMap(x -> x.getJourneyId(), x -> x));
      log.info("{}: ntr size {}", DETENTION_CALCULATION_MARKER, nextTripRelationDtos.size());

      //Fetching trip node waiting times
      List<CwhDetentionTimeDto> tripNodeWaitingTimeDtos =
          vehicleTrackingTriggerService.getDestinationCwhWaitingTimeInfo(filteredTripIds);
      // Lists in this map are mutated later. Combined loading-and-unloading entries are replaced,
      // loading parts are added to next trips, and ignore lists are merged during overlap
      // correction.
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap =
          tripNodeWaitingTimeDtos.stream().collect(Collectors.groupingBy(CwhDetentionTimeDto::getJourneyId));
      log.info("{}: vc size {}", DETENTION_CALCULATION_MARKER, tripNodeWaitingTimeDtos.size());

      //Fetching trip pod upload info
      List<DestinationCwhPodUploadInfoDto> podUploadInfo =
          vehicleTrackingTriggerService.getDestinationCwhUploadPodInfo(filteredTripIds);
      // If two POD rows share a trip id, the one seen last overwrites the earlier one.
      Map<Long, DestinationCwhPodUploadInfoDto> journeyIdToPodUploadInfo = new HashMap<>();
      podUploadInfo.stream().forEach(x -> journeyIdToPodUploadInfo.put(x.getTripId(), x));
      log.info("{}: pod size {}", DETENTION_CALCULATION_MARKER, podUploadInfo.size());

      //Fetching cwh map
      List<Long> cwhIds =
          activityPlans.stream().filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)).map(
              x -> x.getNodeId()).distinct().collect(Collectors.toList());
      // The CWH map supplies location accuracy for the fallback decision and the hub id used for
      // TAT estimates. A CWH missing from the map makes those lookups throw.
      Map<Long, ClientWarehouse> cwhMap = clientWarehouseService.getCwhMapByIds(cwhIds);

      List<VariableBonusMaster> variableBonusMasters =
          variableBonusMasterService.getAllActiveVariableBonusList(now.getMillis());

      // With no active bonus master there are no detention types to compute, so the vehicle yields
      // no records.
      if (CollectionUtils.isEmpty(variableBonusMasters)) {
        return detentionAllowances;
      }

      // Bonus type names are turned into DetentionType by exact name. An unknown name makes
      // valueOf throw, which skips the vehicle. WFL is then removed because it is not a stop type:
      // WFL time is computed on unloading records in calculateWaitForLoadDetentionAllowance.
      List<DetentionType> detentionBonusTypes = variableBonusMasters.stream()
          .map(VariableBonusMaster::getBonusType)
          .map(DetentionType::valueOf)
          .distinct()
          .collect(Collectors.toList());
      detentionBonusTypes.remove(DetentionType.WFL);

      // The order matters. Records get raw and final times first, overlap correction then edits
      // the final times, and only after that are LUL and WFL durations computed from them.
      detentionAllowances = preprocessData(vehicleNodeTrackingDtosFinal,
          journeyIdToNextTripRelationMap, activityPlans, journeyIdToPodUploadInfo,
          journeyIdToTripNodeWaitingTimesMap, activities, duties, cwhMap, completeTrips,
          detentionBonusTypes);

      detentionAllowances = postProcessData(detentionAllowances, vehicleNodeTrackingDtosFinal,
          journeyIdToTripNodeWaitingTimesMap);

      // Records for earlier trips were needed for overlap and loading in-time inference, but only
      // records whose pilot trip was requested are returned.
      Set<Long> pilotTripIdSet =
          pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toSet());
      detentionAllowances = calculateDetentionAllowance(detentionAllowances,
          vehicleNodeTrackingDtosFinal, journeyIdToTripNodeWaitingTimesMap, activities,
          activityPlans).stream().filter(x -> pilotTripIdSet.contains(x.getPilotTripId())).collect(
          Collectors.toList());
    }
    return detentionAllowances;
  }

  /**
   * Within one journey, CWH rows are ordered by stop sequence. The first row's node is the loading
   * CWH, the last row's node is the unloading CWH, and every other node counts as touching.
   * Matching is by node id, so repeat visits to one CWH all match. Example: stops 1:A, 2:B, 3:C,
   * 4:C give loading [A], unloading [C(3), C(4)] and touching [B].
   */
  private List<VehicleNodeTrackingDetentionAllowanceDto> getVntsByDetentionType(
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts, DetentionType detentionType) {
    List<VehicleNodeTrackingDetentionAllowanceDto> relevantVnts = new ArrayList<>();
    List<VehicleNodeTrackingDetentionAllowanceDto> cwhs =
        vnts.stream()
            .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
            .sorted(Comparator.comparing(VehicleNodeTrackingDetentionAllowanceDto::getStopSequence))
            .collect(Collectors.toList());

    // With a single CWH, loading and unloading cannot be told apart, so only a warning is logged
    // and an empty list is returned. With no CWH rows, an empty list is returned silently.
    if (cwhs.size() > 1) {
      Long loadingCwhId = cwhs.get(0).getNodeId();
      Long unloadingCwhId = cwhs.get(cwhs.size() - 1).getNodeId();

      switch (detentionType) {
        case LOADING:
          relevantVnts =
              cwhs.stream().filter(x -> x.getNodeId().equals(loadingCwhId)).collect(Collectors.toList());
          break;

        case UNLOADING:
          relevantVnts =
              cwhs.stream().filter(x -> x.getNodeId().equals(unloadingCwhId)).collect(Collectors.toList());
          break;

        case TOUCHING:
          relevantVnts = cwhs.stream()
              .filter(x -> !x.getNodeId().equals(loadingCwhId) && !x.getNodeId()
                  .equals(unloadingCwhId))
              .collect(Collectors.toList());
          break;

        // Any other type, WFL for example, selects no stops.
        default:
          break;
      }
    }
    else if (cwhs.size() > 0){
      log.warn("{}: Only one cwh present in vnt list for journey id: {}", DETENTION_CALCULATION_MARKER, cwhs.get(0).getJourneyId());
    }
    return relevantVnts;
  }

  /**
   * Builds records with basic info and then fills in CWH in/out times in stages. Each stage may
   * overwrite what the previous one set. Final times are filled and then clamped to the duty's
   * report and completion times.
   */
  private List<PilotPayoutDetentionAllowance> preprocessData(
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackingDtos,
      Map<Long, NextTripRelationDto> journeyIdToNextTripRelationMap,
      List<PilotActivityPlan> activityPlanList,
      Map<Long, DestinationCwhPodUploadInfoDto> journeyIdToPodUploadInfo,
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap,
      List<PilotActivity> activities, List<PilotDuty> duties,
      Map<Long, ClientWarehouse> cwhMap, List<PilotTrip> pilotTrips,
      List<DetentionType> detentionTypes) {

    // The cutoff is the start of today in IST. Only stops whose relevant completion timestamp is
    // before it produce records, so stops finishing today are left for a later run.
    Long vcDataGenerationTimestamp = DateTime.now().withZone(IST).withTimeAtStartOfDay().getMillis();

    String vehicleNumber =
        !CollectionUtils.isEmpty(vehicleNodeTrackingDtos) ? vehicleNodeTrackingDtos.get(
            0).getVehicleNumber() : null;
    Map<Long, List<VehicleNodeTrackingDetentionAllowanceDto>> tripIdToVntsMap =
        vehicleNodeTrackingDtos.stream().collect(
            Collectors.groupingBy(VehicleNodeTrackingDetentionAllowanceDto::getJourneyId));
    Map<Long, List<PilotActivityPlan>> vntIdToPlansMap =
        activityPlanList.stream()
            .filter(x -> x.getVehicleNodeTrackingId() != null)
            .collect(Collectors.groupingBy(PilotActivityPlan::getVehicleNodeTrackingId));
    Map<Long, PilotActivity> activityMap =
        activities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    Map<Long, PilotDuty> dutyMap =
        duties.stream().collect(Collectors.toMap(PilotDuty::getId, x -> x));

    List<PilotPayoutDetentionAllowance> pilotDetentionWithBasicInfoList = new ArrayList<>();
    // The key set is copied before iterating. The first row of each journey decides its type, and
    // non-trip journeys get no records.
    for (Long tripId : new ArrayList<>(tripIdToVntsMap.keySet())) {

      VehicleNodeTrackingDetentionAllowanceDto vnt = tripIdToVntsMap.get(tripId).get(0);

      if (vnt.getJourneyType().equals(JourneyType.NON_TRIP)) {
        continue;
      }

      log.info("{}: create detentions for vehicle journey id: {}", DETENTION_CALCULATION_MARKER,
          tripId);

      // One pass per detention type, so a journey can produce loading, unloading and touching
      // records for the same pilots.
      detentionTypes.forEach(detentionType -> pilotDetentionWithBasicInfoList.addAll(
          getPilotDetentionsWithBasicInfoForVnts(tripIdToVntsMap.get(tripId), vntIdToPlansMap,
              activityMap, tripId,
              detentionType,
              vcDataGenerationTimestamp)));
    }

    // Combined loading-and-unloading events are collected into a separate list before splitting.
    // This is needed because the split removes entries from and adds entries to the lists inside
    // the map being read.
    List<CwhDetentionTimeDto> loadingAndUnloadingEvents =
        journeyIdToTripNodeWaitingTimesMap.values().stream().flatMap(Collection::stream).filter(
            x -> x.getEventType() != null && x.getEventType()
                .equals("STOPPED_AT_LOADING_AND_UNLOADING")).collect(Collectors.toList());

    for (CwhDetentionTimeDto dto : loadingAndUnloadingEvents) {
      splitLoadingAndUnloadingAndReturnUnloadingInfo(journeyIdToTripNodeWaitingTimesMap,
          dto, journeyIdToNextTripRelationMap);
    }

    //Populating vehicle gps ins and outs for detention allowances
    List<PilotPayoutDetentionAllowance> pilotDetentionList =
        populateCwhInOutTimestampsForPilotDetentions(pilotDetentionWithBasicInfoList,
            vehicleNodeTrackingDtos, activities, activityPlanList,
            journeyIdToTripNodeWaitingTimesMap, journeyIdToPodUploadInfo);

    //Popluating Approximate CWH In Out using Fallback approach
    calculateUsingFallbackApproach(cwhMap, pilotDetentionList, pilotTrips,
        activityPlanList, activities, vehicleNodeTrackingDtos,
        new ArrayList<>(journeyIdToNextTripRelationMap.values()), duties);

    //Marking the final Cwh In Out time source
    populateFinalCwhInOutTimeInfo(pilotDetentionList, cwhMap);

    // Apply upper and lower caps from the duty
    applyUpperCapOnCwhOutTime(pilotDetentionList, activities, dutyMap);
    // Both caps act on the final times, so they must run after populateFinalCwhInOutTimeInfo has
    // set them.
    applyLowerCapOnCwhInTime(pilotDetentionList, activities, dutyMap);

    log.info("{}: Completed pre-processing for vehicle number {}", DETENTION_CALCULATION_MARKER,
        vehicleNumber);
    return pilotDetentionList;
  }

  /**
   * Produces one record for each pair of a relevant stop and an active plan on that stop that
   * passes isValidPilotDetention. Stops without linked plans produce nothing. An exception for one
   * plan is logged, and the remaining plans are still processed.
   */
  private List<PilotPayoutDetentionAllowance> getPilotDetentionsWithBasicInfoForVnts(
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts,
      Map<Long, List<PilotActivityPlan>> vntIdToPlansMap,
      Map<Long, PilotActivity> activityMap,
      Long tripId,
      DetentionType detentionType,
      Long vcDataGenerationTimestamp) {
    List<PilotPayoutDetentionAllowance> pilotDetentionWithBasicInfoList = new ArrayList<>();

    List<VehicleNodeTrackingDetentionAllowanceDto> relevantVnts =
        getVntsByDetentionType(vnts, detentionType);
    for (VehicleNodeTrackingDetentionAllowanceDto vnt : relevantVnts) {
      if (vntIdToPlansMap.containsKey(vnt.getId())) {
        for (PilotActivityPlan pap : vntIdToPlansMap.get(vnt.getId())) {
          try {
            if (isValidPilotDetention(pap.getPilotRole(),detentionType, vnt, vcDataGenerationTimestamp)) {
              String detentionStatus = getDetentionEventType(detentionType, vnt, relevantVnts);
              PilotPayoutDetentionAllowance pilotDetention =
                  createDetentionAllowanceRecordWithBasicInfo(detentionStatus, vnt.getId(),
                      tripId,
                      activityMap.get(pap.getPilotActivityId()),
                      pap);
              pilotDetentionWithBasicInfoList.add(pilotDetention);
            }
          } catch (Exception ex) {
            log.error("{}: Exception thrown for pilot trip id={}, vnt id={}",
                DETENTION_CALCULATION_MARKER,
                activityMap.get(pap.getPilotActivityId()).getPilotTripId(), vnt.getId(), ex);
          }
        }
      }
    }
    return pilotDetentionWithBasicInfoList;
  }

  /**
   * Dry-run pilots are never paid detention. Each type checks a different completion timestamp:
   * departure for loading, closed for unloading, and actual out for touching. The timestamp must
   * be present and strictly before the cutoff. Example: with a cutoff of today 00:00 IST, a stop
   * closed yesterday at 23:30 qualifies, but one closed today at 00:10 does not.
   */
  private boolean isValidPilotDetention(PilotRole pilotRole, DetentionType detentionType, VehicleNodeTrackingDetentionAllowanceDto vnt, Long vcDataGenerationTimestamp) {
    boolean result = true;
    if (PilotRole.DRY_RUN.equals(pilotRole)) {
      result = false;
    }
    if (DetentionType.LOADING.equals(detentionType) && (vnt.getDepartureTimestamp() == null || !vnt.getDepartureTimestamp().isBefore(vcDataGenerationTimestamp))) {
      result = false;
    }
    if (DetentionType.UNLOADING.equals(detentionType) && (vnt.getClosedTimestamp() == null || !vnt.getClosedTimestamp().isBefore(vcDataGenerationTimestamp))) {
      result = false;
    }
    if (DetentionType.TOUCHING.equals(detentionType) && (vnt.getActualOutTimestamp() == null || !vnt.getActualOutTimestamp().isBefore(vcDataGenerationTimestamp))) {
      result = false;
    }

    return result;
  }

  /**
   * Builds the label stored as trip running status. For loading and unloading, any visit whose
   * stop sequence is below the highest sequence among that CWH's visits is labeled a failure.
   * Example: loading CWH visits at sequence 1 and 3 give STOPPED_AT_LOADING_FAILURE and
   * STOPPED_AT_LOADING. It throws on a null row or an empty visit list.
   */
  private String getDetentionEventType(DetentionType detentionType,
      VehicleNodeTrackingDetentionAllowanceDto vnt,
      List<VehicleNodeTrackingDetentionAllowanceDto> relevantVnts)
      throws PrimeException {
    if (vnt == null || CollectionUtils.isEmpty(relevantVnts)) {
      throw new PrimeException("Vehicle Node Tracking cannot be null");
    }
    String eventType;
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
   * Returns the highest stop sequence in the list, or null for an empty list.
   */
  private Integer getSuccessfulLoadingUnloadingVntStopSequence(
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts) {
    Integer result = null;
    if (!CollectionUtils.isEmpty(vnts)) {
      Optional<VehicleNodeTrackingDetentionAllowanceDto> vnt = vnts.stream()
          .max(Comparator.comparing(VehicleNodeTrackingDetentionAllowanceDto::getStopSequence));
      result = vnt.isPresent() ? vnt.get().getStopSequence() : null;
    }
    return result;
  }

  /**
   * The pilot and pilot trip come from the activity, while the role, plan id and CWH id come from
   * the plan. The CWH id is the plan's node id.
   */
  private PilotPayoutDetentionAllowance createDetentionAllowanceRecordWithBasicInfo(
      String runningStatus, Long relevantVntId, Long tripId, PilotActivity pilotActivity,
      PilotActivityPlan relevantPlan) {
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
   * Only entries of the combined type that have a GPS list are split. Others are returned
   * unchanged. The unloading half replaces the combined entry under its own journey. The loading
   * half is filed under the next TRIP journey, and if there is none the loading half is dropped.
   */
  private CwhDetentionTimeDto splitLoadingAndUnloadingAndReturnUnloadingInfo(
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap,
      CwhDetentionTimeDto cwhDetentionTimeDto,
      Map<Long, NextTripRelationDto> journeyIdToNextTripRelationMap) {
    if (cwhDetentionTimeDto == null || cwhDetentionTimeDto.getEventType() == null
        || !cwhDetentionTimeDto.getEventType().equals(TripNodeEventType.STOPPED_AT_LOADING_AND_UNLOADING.name())
        || cwhDetentionTimeDto.getCwhGpsInOutTimeList() == null) {
      return cwhDetentionTimeDto;
    }
    Long journeyId = cwhDetentionTimeDto.getJourneyId();
    //we check for next trips of type TRIP
    while(journeyIdToNextTripRelationMap.containsKey(journeyId) &&
        journeyIdToNextTripRelationMap.get(journeyId).getNextJourneyType().equals(JourneyType.NON_TRIP)) {
      journeyId = journeyIdToNextTripRelationMap.get(journeyId).getNextJourneyId();
    }
    Long nextTripId = journeyIdToNextTripRelationMap.containsKey(journeyId) ? journeyIdToNextTripRelationMap.get(journeyId).getNextJourneyId() : null;
    if (nextTripId == null) {
      log.warn("No next trip of journey type TRIP present for journey id={}", journeyId);
    }
    Pair<List<GpsInOutTimestamps>, List<GpsInOutTimestamps>> splitLists = getSplitUnloadingLoadingDetentionLists(cwhDetentionTimeDto);
    List<GpsInOutTimestamps> unloadingList = splitLists.getLeft();
    List<GpsInOutTimestamps> loadingList = splitLists.getRight();
    // The combined entry is removed before the unloading half is added, so the journey ends up
    // with one entry for this event and not two.
    journeyIdToTripNodeWaitingTimesMap.get(cwhDetentionTimeDto.getJourneyId()).remove(cwhDetentionTimeDto);

    CwhDetentionTimeDto unloadingInfo = CwhDetentionTimeDto.builder()
        .journeyId(cwhDetentionTimeDto.getJourneyId())
        .cwhGpsInOutTimeList(unloadingList)
        .cwhIdsInfo(cwhDetentionTimeDto.getCwhIdsInfo())
        .ignoreGpsInOutTimeList(cwhDetentionTimeDto.getIgnoreGpsInOutTimeList())
        .eventType(TripNodeEventType.STOPPED_AT_UNLOADING.name())
        .build();

    journeyIdToTripNodeWaitingTimesMap.get(cwhDetentionTimeDto.getJourneyId()).add(unloadingInfo);

    if (nextTripId != null) {
      CwhDetentionTimeDto loadingInfo = CwhDetentionTimeDto.builder()
          .journeyId(nextTripId)
          .cwhGpsInOutTimeList(loadingList)
          .cwhIdsInfo(cwhDetentionTimeDto.getCwhIdsInfo())
          .ignoreGpsInOutTimeList(cwhDetentionTimeDto.getIgnoreGpsInOutTimeList())
          .eventType(TripNodeEventType.STOPPED_AT_LOADING.name())
          .build();

      List<CwhDetentionTimeDto> nextTripVcInfo = journeyIdToTripNodeWaitingTimesMap.getOrDefault(nextTripId, new ArrayList<>());
      journeyIdToTripNodeWaitingTimesMap.put(nextTripId,
          getModifiedLoadingTripVcInfoOnSplit(nextTripVcInfo, loadingInfo));
    }
    return unloadingInfo;
  }

  /**
   * The split point is halfway between the first in and the last out, so the list is expected to
   * be non-empty and ordered. Intervals ending before the midpoint go to unloading, intervals
   * straddling it are cut at the midpoint, and the rest go to loading. Example: 10:00–13:00 and
   * 13:30–14:00 give a midpoint of 12:00, unloading [10:00–12:00] and loading [12:00–13:00,
   * 13:30–14:00].
   */
  private Pair<List<GpsInOutTimestamps>, List<GpsInOutTimestamps>> getSplitUnloadingLoadingDetentionLists(
      CwhDetentionTimeDto cwhDetentionTimeDto) {
    int size = cwhDetentionTimeDto.getCwhGpsInOutTimeList().size();

    List<GpsInOutTimestamps> unloadingList = new ArrayList<>();
    List<GpsInOutTimestamps> loadingList = new ArrayList<>();
    DateTime mid = cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(size - 1)
        .getGpsOutTimestamp().minus((cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(size - 1)
          .getGpsOutTimestamp().getMillis()
          - cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(0).getGpsInTimeStamp().getMillis()) / 2L);
    for(GpsInOutTimestamps gps:cwhDetentionTimeDto.getCwhGpsInOutTimeList()){
      if(gps.getGpsInTimeStamp().isBefore(mid)){
        if(gps.getGpsOutTimestamp().isBefore(mid)){
          unloadingList.add(new GpsInOutTimestamps(gps.getGpsInTimeStamp(), gps.getGpsOutTimestamp()));
        }
        else{
          unloadingList.add(new GpsInOutTimestamps(gps.getGpsInTimeStamp(), mid));
          loadingList.add(new GpsInOutTimestamps(mid,gps.getGpsOutTimestamp()));
        }
      }
      else{
        loadingList.add(new GpsInOutTimestamps(gps.getGpsInTimeStamp(), gps.getGpsOutTimestamp()));
      }
    }
    return Pair.of(unloadingList, loadingList);
  }

  /**
   * A next trip that already holds exactly one untyped entry has that entry rewritten in place
   * with the loading data. Its ignore list is kept. In every other case the loading entry is
   * appended.
   */
  private List<CwhDetentionTimeDto> getModifiedLoadingTripVcInfoOnSplit(List<CwhDetentionTimeDto> nextTripVcInfo,
      CwhDetentionTimeDto loadingInfo) {
    if(null == nextTripVcInfo) {
      nextTripVcInfo = new ArrayList<>();
    }
    if(!CollectionUtils.isEmpty(nextTripVcInfo) && nextTripVcInfo.size() == 1 && nextTripVcInfo.get(0).getEventType() == null) {
      // Update the single entry without an event type instead of adding a second one
      nextTripVcInfo.get(0).setCwhGpsInOutTimeList(loadingInfo.getCwhGpsInOutTimeList());
      nextTripVcInfo.get(0).setCwhIdsInfo(loadingInfo.getCwhIdsInfo());
      nextTripVcInfo.get(0).setEventType(loadingInfo.getEventType());
      nextTripVcInfo.get(0).setVntId(loadingInfo.getVntId());
    }
    else {
      nextTripVcInfo.add(loadingInfo);
    }
    return nextTripVcInfo;
  }

  /**
   * Maps a running-status label back to a detention type. Failure labels become TOUCHING when the
   * flag is true and their base type when it is false. Unknown labels return null, and a null
   * label makes the switch throw NullPointerException.
   */
  private DetentionType getDetentionTypeFromTripRunningStatus(String tripRunningStatus, boolean isFailureConsideredAsTouching) {
    DetentionType result = null;
    switch (tripRunningStatus) {
      case "STOPPED_AT_LOADING" :
        result = DetentionType.LOADING;
        break;
      case "STOPPED_AT_UNLOADING" :
        result = DetentionType.UNLOADING;
        break;
      case "STOPPED_AT_TOUCHING" :
        result = DetentionType.TOUCHING;
        break;
      case "STOPPED_AT_LOADING_FAILURE" :
        result = isFailureConsideredAsTouching ? DetentionType.TOUCHING : DetentionType.LOADING;
        break;
      case "STOPPED_AT_UNLOADING_FAILURE" :
        result = isFailureConsideredAsTouching ? DetentionType.TOUCHING : DetentionType.UNLOADING;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Fills raw CWH in/out times in three stages. First come pilot actions and PSE logs through the
   * trip history service, then POD info, and then VC intervals that override and extend those
   * times. Finally, times are unified across all records on the same stop.
   */
  private List<PilotPayoutDetentionAllowance> populateCwhInOutTimestampsForPilotDetentions(
      List<PilotPayoutDetentionAllowance> pilotDetentionList,
      List<VehicleNodeTrackingDetentionAllowanceDto> vnts,
      List<PilotActivity> pilotActivities, List<PilotActivityPlan> plans,
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimeMap,
      Map<Long, DestinationCwhPodUploadInfoDto> podUploadInfoDtoMap) {

    Set<Long> pilotActivityIds =
        pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toSet());

    // PSE start and end logs and pilot app actions are loaded once for all activities and grouped
    // by activity, or by activity and node, for the lookups that follow.
    Map<Long, List<PseActionLog>> activityIdToPseActionLogMap =
        pseActionLogRepository.findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(
                pilotActivityIds, Arrays.asList(PseActionType.ACTIVITY_START, PseActionType.ACTIVITY_END))
            .stream()
            .collect(Collectors.groupingBy(PseActionLog::getPilotActivityId));

    Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap =
        pilotActionService.findPilotAppUsagesForActivityIdInAndActionTypesIn(new ArrayList<>(pilotActivityIds),
                Arrays.asList(PilotDutyActionType.ACTIVITY_START, PilotDutyActionType.ACTIVITY_END, PilotDutyActionType.ACTIVITY_PLAN_LEFT, PilotDutyActionType.ACTIVITY_PLAN_REACHED))
            .stream().collect(Collectors.groupingBy(x -> Pair.of(x.getPilotActivityId(), new NodeDto(x.getNodeId(), x.getNodeType()))));

    Map<Long, PilotActivityPlan> planMap = plans.stream().collect(Collectors.toMap(PilotActivityPlan::getId, x -> x));
    Map<Long, PilotActivity> activityMap = pilotActivities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    Map<Long, List<PilotActivityPlan>> activityToPlansMap = plans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));

    Map<Long, List<PilotActivity>> dutyIdToActivitiesMap = pilotActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap = vnts.stream().collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));

    pilotDetentionList.stream()
        .collect(Collectors.groupingBy(PilotPayoutDetentionAllowance::getTripId)).forEach((journeyId, pilotDetentions) -> {

      //corresponding vnt and pilot activity
      pilotDetentions.forEach(x -> {
        // Failure labels are treated as touching here, so a failed visit looks for both a previous
        // and a next plan when choosing which activities' logs supply the times.
        PilotPayoutDetentionNodeInOutInfoDto nodeInOutInfoDto = getNodeInOutInfoFromNonVcSources(vntMap.get(x.getVehicleNodeTrackingId()), planMap.get(x.getPilotActivityPlanId()),
            getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), true), activityMap, dutyIdToActivitiesMap, activityToPlansMap, activityIdToPseActionLogMap, activityIdToActionsMap);

        if (nodeInOutInfoDto != null) {
          x.setPreviousActivityId(nodeInOutInfoDto.getPreviousActivityId());
          x.setNextActivityId(nodeInOutInfoDto.getNextActivityId());
          x.setCwhInTime(nodeInOutInfoDto.getActualStartTime());
          x.setCwhInTimeSource(nodeInOutInfoDto.getActualStartTimeSource() != null ? nodeInOutInfoDto.getActualStartTimeSource().name() : null);
          x.setCwhOutTime(nodeInOutInfoDto.getActualEndTime());
          x.setCwhOutTimeSource(nodeInOutInfoDto.getActualEndTimeSource() != null ? nodeInOutInfoDto.getActualEndTimeSource().name() : null);
        }

        // Tracking id, uploader and PFN are copied to every record of the trip. The upload
        // timestamp is copied only when the POD's CWH is this record's CWH, so it can act as an
        // out-time candidate only at that stop.
        if (podUploadInfoDtoMap.containsKey(x.getTripId())) {
          DestinationCwhPodUploadInfoDto podUploadInfoDto = podUploadInfoDtoMap.get(x.getTripId());
          x.setPodTrackingId(podUploadInfoDto.getPodTrackingId());
          if (x.getCwhId().equals(podUploadInfoDto.getCwhId())) {
            x.setPodUploadedAtTimestamp(podUploadInfoDto.getPodUploadedAtTimestamp());
          }
          x.setPodUploadedBy(podUploadInfoDto.getPodUploadedBy());
          x.setIsPodApproved(isPodUploaded(podUploadInfoDto, x.getCwhId()));
          x.setPfnId(podUploadInfoDto.getPfnId());
        }

        // The next activity's actual start becomes the NEXT_ACTIVITY candidate when the final out
        // time is picked.
        if (x.getNextActivityId() != null) {
          x.setNextActivityId(activityMap.get(x.getNextActivityId()).getId());
          x.setNextActivityStartTime(activityMap.get(x.getNextActivityId())
              .getActualStartTimestamp());
        }
      });

      // Each typed VC entry is matched to the trip's records of the same type, with failure labels
      // counted as their base type. Untyped entries are skipped here.
      if (journeyIdToTripNodeWaitingTimeMap.containsKey(journeyId)) {
        for (CwhDetentionTimeDto vcInfo : journeyIdToTripNodeWaitingTimeMap.get(journeyId)) {
          if (vcInfo.getEventType() != null) {
            DetentionType detentionType =
                getDetentionTypeFromTripRunningStatus(vcInfo.getEventType(), false);
            mapVcInfoToDetentionAllowance(pilotDetentions.stream().filter(
                x -> getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), false)
                    .equals(detentionType)).collect(Collectors.toList()), vcInfo);
          }
        }
      }
      equateTimestampsForSameVntAndVehicleSourceForAllowances(pilotDetentions);
    });
    return pilotDetentionList;
  }

  /**
   * For each record whose in time is judged unreliable, an in time is estimated. Loading stops
   * first try the previous trip's unloading out time, which also sets a final out time. Otherwise,
   * when the trip starts at a PITSTOP, the in time is the pitstop out time plus travel from the
   * responsible hub. Failures are logged for each record separately.
   */
  private void calculateUsingFallbackApproach(Map<Long, ClientWarehouse> cwhMap,
      List<PilotPayoutDetentionAllowance> pilotDetentions,
      List<PilotTrip> pilotTrips, List<PilotActivityPlan> activityPlans,
      List<PilotActivity> activities, List<VehicleNodeTrackingDetentionAllowanceDto> vnts,
      List<NextTripRelationDto> nextTripRelationDtos, List<PilotDuty> duties) {
    // Trips can appear twice because earlier trips are merged with the requested ones, so the
    // merge function keeps the first entry instead of throwing.
    Map<Long, PilotTrip> pilotTripMap = pilotTrips.stream().collect(Collectors.toMap(PilotTrip::getId, x -> x, (id1,id2) -> id1));
    Map<Long, List<PilotActivityPlan>> activityIdToPlansMap = activityPlans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));
    Map<Long, List<PilotActivity>> tripToActivitiesMap =
        activities.stream()
            .filter(x -> x.getPilotTripId() != null)
            .collect(Collectors.groupingBy(PilotActivity::getPilotTripId));
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vnts.stream().collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));

    // Keyed by next journey id so that the chain can be walked backward from a trip to its
    // predecessor.
    Map<Long, NextTripRelationDto> nextJourneyIdToNextTripRelationMap =
        nextTripRelationDtos.stream()
            .collect(Collectors.toMap(NextTripRelationDto::getNextJourneyId, x -> x));

    Map<Long, List<PilotPayoutDetentionAllowance>> vehicleTripIdToPilotDetentionsMap =
        pilotDetentions.stream()
            .collect(Collectors.groupingBy(PilotPayoutDetentionAllowance::getTripId));

    Map<Long, PilotDuty> dutyMap = duties.stream().collect(Collectors.toMap(PilotDuty::getId, x -> x));
    Map<Long, Long> activityIdToDutyIdMap = activities.stream().collect(Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotDutyId));

    pilotDetentions.forEach(x -> {
      try {
        ClientWareHouseLocationAccuracy cwhLocationAccuracy =
            cwhMap.get(x.getCwhId()).getLocationAccuracyNew();
        Long cwhInTimestamp = null;
        Long cwhOutTimestamp = null;
        DateTime previousNodeOutTime = null;

        if (calculateFallbackTimestamp(x.getCwhInTime() != null ? x.getCwhInTime().getMillis() : null, x.getCwhInTimeSource(),
            cwhLocationAccuracy)) {

          boolean usingPreviousUnloadingCwhOut = false;

          // For loading cwhs try to check if we can infer cwh in timestamp from previous trip unloading cwh out timestamp
          if (DetentionType.LOADING.equals(getDetentionTypeFromTripRunningStatus(x.getTripRunningStatus(), false))) {
            Pair<Long, String> loadingCwhInTimeAndSource =
                getLoadingCwhInFromPreviousUnloadingCwhOut(
                    nextJourneyIdToNextTripRelationMap, vehicleTripIdToPilotDetentionsMap, vntMap,
                    tripToActivitiesMap, activityIdToPlansMap, x.getPilotTripId(), x.getTripId(),
                    dutyMap, activityIdToDutyIdMap, cwhMap);
            // Setting the responsible hub marks this record as TAT-based, so isTATApproachUsed
            // later stops its raw out time from being used as a candidate. The final out time is
            // estimated backward from the trip end node's in time.
            if (loadingCwhInTimeAndSource.getLeft() != null) {
              cwhInTimestamp = loadingCwhInTimeAndSource.getLeft();
              x.setCwhInTime(cwhInTimestamp != null ? new DateTime(cwhInTimestamp).withZone(IST) : null);
              x.setResponsibleHubId(cwhMap.get(x.getCwhId()).getHubId());
              usingPreviousUnloadingCwhOut = true;

              NodeDto tripEndNode = pilotTripMap.get(x.getPilotTripId()).getEndNode();
              DateTime tripEndNodeInTime = getNextNodeInTime(tripToActivitiesMap.get(x.getPilotTripId()), tripEndNode, activityIdToPlansMap, vntMap);
              cwhOutTimestamp = calculateUsingTatFromResponsibleHub(tripEndNode, tripEndNodeInTime,
                  cwhMap.get(x.getCwhId()).getHubId(),
                  pilotTripMap.get(x.getPilotTripId()).getVehicleType(), false);

              x.setFinalCwhOutTime(cwhOutTimestamp != null ? new DateTime(cwhOutTimestamp).withZone(IST) : null);
              // Once a final out time or source is set here, populateFinalCwhInOutTimeInfo leaves
              // the out side alone, because it recomputes only when both are null.
              x.setFinalCwhOutTimeSource(x.getCwhOutTimeSource());
            }
          }

          //Start from previous node out
          NodeDto tripStartNode = pilotTripMap.get(x.getPilotTripId()).getStartNode();
          // The pitstop estimate is skipped when an in time was already taken from the previous
          // unloading. When no out time can be found at the start pitstop, the record is flagged
          // instead of estimated.
          if (!usingPreviousUnloadingCwhOut && tripStartNode.getNodeType().equals(NodeType.PITSTOP)) {
            previousNodeOutTime =
                getPreviousNodeOutTime(tripToActivitiesMap.get(x.getPilotTripId()), tripStartNode,
                    activityIdToPlansMap, vntMap, x.getVehicleNodeTrackingId());

            if (previousNodeOutTime == null) {
              x.setIsPitstopUnsuitableForTat(true);
            }
            else {
              cwhInTimestamp =
                  calculateUsingTatFromResponsibleHub(tripStartNode, previousNodeOutTime,
                      cwhMap.get(x.getCwhId()).getHubId(),
                      pilotTripMap.get(x.getPilotTripId()).getVehicleType(), true);

              if (cwhInTimestamp != null) {
                x.setResponsibleHubId(cwhMap.get(x.getCwhId()).getHubId());
                x.setCwhInTime(cwhInTimestamp != null ? new DateTime(cwhInTimestamp).withZone(IST) : null);
              }
            }
          }
        }
      }
      catch (Exception ex) {
        log.error("{}: Exception in fallback timestamps calculation:{}",
            DETENTION_CALCULATION_MARKER, x.toString(), ex);
      }
    });
  }

  /**
   * Finds the unloading record with the highest stop sequence on the previous TRIP; with flag
   * false, failure labels also count as unloading. That record is used only if this pilot trip has
   * a plan on the same vnt. Its out candidates are POD upload unless rejected, next activity
   * start, and its raw out unless TAT-based. The earliest candidate after its in time wins. It
   * returns (null, null) when a step finds nothing.
   */
  private Pair<Long/*actualCwhIn*/, String/*actualCwhInSource*/> getLoadingCwhInFromPreviousUnloadingCwhOut(
      Map<Long, NextTripRelationDto> nextJourneyIdToNextTripRelationMap,
      Map<Long, List<PilotPayoutDetentionAllowance>> vehicleTripIdToPilotDetentionsMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap,
      Map<Long, List<PilotActivity>> tripToActivitiesMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Long pilotTripId, Long vehicleTripId, Map<Long, PilotDuty> dutyMap, Map<Long, Long> activityIdToDutyIdMap, Map<Long, ClientWarehouse> cwhMap) {
    Long previousUnloadingTripId =
        getPreviousJourneyIdFromNextTripRelationMapForJourneyId(vehicleTripId,
            nextJourneyIdToNextTripRelationMap);
    Long cwhInTimestamp = null;
    String cwhInTimeSource = null;
    if (previousUnloadingTripId != null) {
      PilotPayoutDetentionAllowance previousTripUnloadingDetention =
          vehicleTripIdToPilotDetentionsMap.containsKey(previousUnloadingTripId)
              ? vehicleTripIdToPilotDetentionsMap.get(previousUnloadingTripId)
              .stream()
              .filter(y -> DetentionType.UNLOADING.equals(
                  getDetentionTypeFromTripRunningStatus(y.getTripRunningStatus(), false)))
              .max((d1, d2) -> vntMap.get(d1.getVehicleNodeTrackingId()).getStopSequence()
                  .compareTo(vntMap.get(d2.getVehicleNodeTrackingId()).getStopSequence()))
              .orElse(null)
              : null;
      if (previousTripUnloadingDetention != null) {
        boolean isValidPreviousUnloadingCwhPresent = false;
        for (PilotActivity activity : tripToActivitiesMap.get(pilotTripId)) {
          if (activityIdToPlansMap.get(activity.getId()).stream().anyMatch(
              y -> y.getVehicleNodeTrackingId()
                  .equals(previousTripUnloadingDetention.getVehicleNodeTrackingId()))) {
            isValidPreviousUnloadingCwhPresent = true;
            break;
          }
        }

        if (isValidPreviousUnloadingCwhPresent) {
          List<Pair<DateTime, String>> cwhOutTimes = new ArrayList<>();
          if (previousTripUnloadingDetention.getPodUploadedAtTimestamp() != null
              && (previousTripUnloadingDetention.getIsPodApproved() == null
              || previousTripUnloadingDetention.getIsPodApproved().equals(true))) {
            cwhOutTimes.add(Pair.of(
                previousTripUnloadingDetention.getPodUploadedAtTimestamp(),
                DetentionTimeSource.POD_UPLOAD.name()));
          }
          cwhOutTimes.add(Pair.of(
              previousTripUnloadingDetention.getNextActivityStartTime(),
              DetentionTimeSource.NEXT_ACTIVITY.name()));

          if (!isTATApproachUsed(previousTripUnloadingDetention, cwhMap)) {
            cwhOutTimes.add(Pair.of(previousTripUnloadingDetention.getCwhOutTime(),
                previousTripUnloadingDetention.getCwhOutTimeSource()));
          }

          Pair<DateTime, String> cwhOutTimeAndSource = getFinalCwhOutTimeInfo(
              previousTripUnloadingDetention.getCwhInTime(), cwhOutTimes);

          if (cwhOutTimeAndSource != null) {
            Long relevantActivityId = previousTripUnloadingDetention.getPreviousActivityId();
            PilotDuty duty = dutyMap.get(activityIdToDutyIdMap.get(relevantActivityId));
            cwhInTimestamp = cwhOutTimeAndSource.getLeft().getMillis();
            cwhInTimeSource = cwhOutTimeAndSource.getRight();
            // The inferred in time cannot be later than the completion of the duty that covered
            // the previous unloading. Example: candidate 18:00 with the duty completed at 17:30
            // gives 17:30 and source DUTY.
            if (duty.getActualCompletionTimestamp() != null
                && cwhOutTimeAndSource.getLeft().isAfter(duty.getActualCompletionTimestamp())) {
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
   * Decides whether an in time needs the fallback. For a PERFECT CWH location, only a missing in
   * time or a PSE-sourced one qualifies. For any other accuracy, every source except VEHICLE and
   * VC qualifies, and so does a null source.
   */
  boolean calculateFallbackTimestamp(Long x, String xSource,
      ClientWareHouseLocationAccuracy cwhLocationAccuracy) {
    boolean result = false;
    if (cwhLocationAccuracy.equals(ClientWareHouseLocationAccuracy.PERFECT)) {
      if (x == null || xSource.equals(DetentionTimeSource.PSE.name())) {
        result = true;
      }
    } else {
      if (!Arrays.asList(DetentionTimeSource.VEHICLE.name(), DetentionTimeSource.VC.name()).contains(xSource)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Finds the out time of the trip's start pitstop for the stop in question. It walks the plans of
   * the lowest-id activity that starts at that node, in node sequence order. A different CWH met
   * before the relevant vnt clears the remembered start plan, so an estimate is never made across
   * an intermediate CWH. Example: pitstop, C1, C2(relevant) gives null, while pitstop, C2 gives
   * the pitstop's actual out.
   */
  private DateTime getPreviousNodeOutTime(List<PilotActivity> activities,
      NodeDto tripStartNode,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap, Long relevantVntId) {
    DateTime previousNodeOutTime = null;

    PilotActivity startingActivity =
        activities.stream()
            .filter(y -> y.getStartNode().equals(tripStartNode))
            .sorted(Comparator.comparing(PilotActivity::getId))
            .findFirst()
            .orElse(null);
    if (startingActivity != null) {
      PilotActivityPlan startPlan = null;
      for (PilotActivityPlan plan : getSortedActivityPlansOfPilot(startingActivity,
          Collections.singletonList(startingActivity), activityIdToPlansMap.get(startingActivity.getId()))) {
        if (plan.getNode().equals(tripStartNode)) {
          startPlan = plan;
        }
        else if (startPlan != null && plan.getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && plan.getVehicleNodeTrackingId() != null) {
          if (!plan.getVehicleNodeTrackingId().equals(relevantVntId) && !plan.getNodeId().equals(vntMap.get(relevantVntId).getNodeId())) {
            startPlan = null;
          }
          if (plan.getVehicleNodeTrackingId().equals(relevantVntId)) {
            break;
          }
        }
      }
      if (startPlan != null && startPlan.getVehicleNodeTrackingId() != null) {
        VehicleNodeTrackingDetentionAllowanceDto vnt = vntMap.get(startPlan.getVehicleNodeTrackingId());
        previousNodeOutTime = vnt != null ? vnt.getActualOutTimestamp() : null;
      }
    }
    return previousNodeOutTime;
  }

  /**
   * Uses the lowest-id activity ending at the trip end node and the first of its plans at that
   * node in list order. It returns that plan's vnt actual in time, or null when either lookup
   * finds nothing.
   */
  private DateTime getNextNodeInTime(List<PilotActivity> activities,
      NodeDto tripEndNode,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    DateTime nextNodeInTime = null;

    PilotActivity lastActivity =
        activities.stream()
            .filter(y -> y.getEndNode().equals(tripEndNode))
            .sorted(Comparator.comparing(PilotActivity::getId))
            .findFirst()
            .orElse(null);
    if (lastActivity != null) {
      PilotActivityPlan endPlan =
          activityIdToPlansMap.get(lastActivity.getId()).stream()
              .filter(y -> y.getNode().equals(tripEndNode))
              .findFirst()
              .orElse(null);
      if (endPlan != null && endPlan.getVehicleNodeTrackingId() != null) {
        VehicleNodeTrackingDetentionAllowanceDto vnt = vntMap.get(endPlan.getVehicleNodeTrackingId());
        nextNodeInTime = vnt != null ? vnt.getActualInTimestamp() : null;
      }
    }
    return nextNodeInTime;
  }

  /**
   * The stop's in time is read from the previous activity only when the previous plan is at this
   * same node. Otherwise it is read from this plan's own activity, and the same rule applies to
   * the next activity and the out time. The returned DTO records the previous and next activity
   * ids regardless of node. On any exception it logs and returns null, and the caller then sets
   * nothing.
   */
  private PilotPayoutDetentionNodeInOutInfoDto getNodeInOutInfoFromNonVcSources(
      VehicleNodeTrackingDetentionAllowanceDto relevantVnt,
      PilotActivityPlan pap,
      DetentionType detentionType,
      Map<Long, PilotActivity> activityMap,
      Map<Long, List<PilotActivity>> dutyIdToActivitiesMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
      Map<Long, List<PseActionLog>> activityIdToPseActionLogMap,
      Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap
  ) {
    PilotPayoutDetentionNodeInOutInfoDto nodeInOutInfoDto = null;
    try {
      PilotActivity activity = activityMap.get(pap.getPilotActivityId());
      Pair<PilotActivityPlan, PilotActivityPlan> result = getPreviousNextPlans(detentionType,
          pap,
          activity,
          dutyIdToActivitiesMap.get(activity.getPilotDutyId()),
          activityIdToPlansMap);

      Long previousActivityId = null != result && result.getLeft() != null && result.getLeft().getNode().equals(pap.getNode()) ? result
          .getLeft()
          .getPilotActivityId() : pap.getPilotActivityId();
      Long nextActivityId = null != result && result.getRight() != null && result.getRight().getNode().equals(pap.getNode()) ? result.getRight()
          .getPilotActivityId() : pap.getPilotActivityId();
      nodeInOutInfoDto =
          getCwhInOutTimes(relevantVnt, relevantVnt, activityIdToActionsMap,
              activityIdToPseActionLogMap, previousActivityId,
              nextActivityId);
      nodeInOutInfoDto.setPreviousActivityId(result != null && result.getLeft() != null ? result
          .getLeft()
          .getPilotActivityId() : null);
      nodeInOutInfoDto.setNextActivityId(result != null && result.getRight() != null ? result.getRight()
          .getPilotActivityId() : null);
    }
    catch (
        Exception ex) {
      log.error("PAYOUT: Exception while fetching payout details for vnt: {}",
          relevantVnt.getId(), ex);
    }
    return nodeInOutInfoDto;
  }

  /**
   * For loading and touching, picks the highest-id earlier active activity ending where this one
   * starts, and uses its last active plan. For unloading, and for touching when no previous plan
   * sits at this node, picks the lowest-id later active activity starting where this one ends, and
   * uses its first active plan. The pair is (previous, current) or (current, next).
   */
  private Pair<PilotActivityPlan, PilotActivityPlan> getPreviousNextPlans(DetentionType detentionType,
      PilotActivityPlan relevantPlan,
      PilotActivity relevantActivity,
      List<PilotActivity> activities,
      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap) {
    PilotActivityPlan plan = null;
    Pair<PilotActivityPlan, PilotActivityPlan> result = null;
    if (detentionType.equals(DetentionType.LOADING) || detentionType.equals(DetentionType.TOUCHING)) {
      // check for previous activity
      PilotActivity previousActivity =
          activities.stream()
              .filter(x ->
                  x.getId()
                      < relevantActivity.getId() && x.getIsActive() && x.getEndNode().equals(relevantActivity.getStartNode()))
              .sorted(Comparator.comparing(PilotActivity::getId))
              .reduce((a1, a2) -> a2)
              .orElse(null);
      if (previousActivity != null && activityIdToPlansMap.containsKey(previousActivity.getId())) {
        plan =
            activityIdToPlansMap.get(previousActivity.getId()).stream()
                .filter(AbstractEntity::getIsActive)
                .sorted(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                .reduce((p1, p2) -> p2)
                .orElse(null);
      }
      result = Pair.of(plan, relevantPlan);
    }
    if (detentionType.equals(DetentionType.UNLOADING) || detentionType.equals(DetentionType.TOUCHING) &&
        (result == null || plan == null || !relevantPlan.getNode().equals(plan.getNode()))) {
      // check for next activity
      PilotActivity nextActivity =
          activities.stream()
              .filter(x -> x.getId() > relevantActivity.getId() && x.getIsActive()
                  && x.getStartNode().equals(relevantActivity.getEndNode()))
              .sorted(Comparator.comparing(PilotActivity::getId))
              .findFirst()
              .orElse(null);
      if (nextActivity != null && activityIdToPlansMap.containsKey(nextActivity.getId())) {
        plan =
            activityIdToPlansMap.get(nextActivity.getId()).stream()
                .filter(AbstractEntity::getIsActive)
                .sorted(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                .findFirst()
                .orElse(null);
      }
      result = Pair.of(relevantPlan, plan);
    }
    return result;
  }

  /**
   * Copies the needed fields of the vnt row into tracking DTOs and looks up the pilot app actions
   * for this node. The "left" action comes from the next activity and the "reached" action from
   * the previous one. PSE logs are consulted only when the two activities differ: the earliest
   * start log of the next activity and the earliest end log of the previous one. The trip history
   * service combines these into in/out times.
   */
  private PilotPayoutDetentionNodeInOutInfoDto getCwhInOutTimes(
      VehicleNodeTrackingDetentionAllowanceDto node,
      VehicleNodeTrackingDetentionAllowanceDto endNode,
      Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap,
      Map<Long, List<PseActionLog>> activityIdToPseActionLogMap,
      Long prevActivityId, Long nextActivityId) {

    PilotAction leftNodePlan = null;
    PilotAction reachedNodePlan = null;
    PseActionLog pseActionLogStart = null;
    PseActionLog pseActionLogEnd = null;

    VehicleNodeTrackingDto startNode1 = null;
    VehicleNodeTrackingDto endNode1 = null;

    if (endNode != null) {
      leftNodePlan =
          getPilotActionForNode(activityIdToActionsMap, nextActivityId, endNode.getNodeId(),
              endNode.getNodeType(), true);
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
      pseActionLogStart =
          activityIdToPseActionLogMap.containsKey(nextActivityId) ? activityIdToPseActionLogMap
              .get(nextActivityId)
              .stream()
              .filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_START))
              .sorted(Comparator.comparing(PseActionLog::getId))
              .findFirst().orElse(null) : null;
    }

    if (node != null) {
      reachedNodePlan =
          getPilotActionForNode(activityIdToActionsMap, prevActivityId, node.getNodeId(),
              node.getNodeType(), false);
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
      pseActionLogEnd =
          activityIdToPseActionLogMap.containsKey(prevActivityId) ? activityIdToPseActionLogMap
              .get(prevActivityId)
              .stream()
              .filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_END))
              .sorted(Comparator.comparing(PseActionLog::getId))
              .findFirst().orElse(null) : null;
    }

    NodeInOutInfoDto nodeInOutInfoDto =
        tripHistoryService.getNodeInOutTimes(startNode1, endNode1,
            PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH,
            leftNodePlan,
            reachedNodePlan,
            pseActionLogStart, pseActionLogEnd);
    PilotPayoutDetentionNodeInOutInfoDto result =
        new PilotPayoutDetentionNodeInOutInfoDto(nodeInOutInfoDto, prevActivityId, nextActivityId);
    return result;
  }

  /**
   * Builds the (activity id, node) key that the action map was grouped by. The list may be null
   * when no actions exist, and choosing between left and reached actions is left to the trip
   * history service.
   */
  private PilotAction getPilotActionForNode(
      Map<Pair<Long, NodeDto>, List<PilotAction>> actionMap,
      Long pilotActivityId, Long nodeId, NodeType nodeType, boolean hasLeftNode) {
    Pair<Long, NodeDto> key = Pair.of(pilotActivityId, new NodeDto(nodeId, nodeType));
    return tripHistoryService.getPilotActionForNode(hasLeftNode, actionMap.get(key));
  }

  /**
   * VC intervals are sorted by in time. Records with no times take the whole span, from the first
   * in to the last out of that order. Other records take the in of the first interval overlapping
   * their window and the out of the last one. Intervals left unmatched are then attached by
   * midpoint to the closest record group: in and out are widened if already VC-sourced or
   * unsourced, and replaced otherwise.
   */
  private List<PilotPayoutDetentionAllowance> mapVcInfoToDetentionAllowance(
      List<PilotPayoutDetentionAllowance> allowances, CwhDetentionTimeDto vcInfo) {

    if (vcInfo != null) {
      List<GpsInOutTimestamps> sortedVcCwhInOutList =
          vcInfo.getCwhGpsInOutTimeList().stream().sorted(
              Comparator.comparing(GpsInOutTimestamps::getGpsInTimeStamp)).collect(
              Collectors.toList());

      List<GpsInOutTimestamps> mappedVcTimestampsList = new ArrayList<>();
      List<PilotPayoutDetentionAllowance> allowanceListWithNoInOutTs = new ArrayList<>();
      if (!CollectionUtils.isEmpty(sortedVcCwhInOutList)) {
        for (PilotPayoutDetentionAllowance allowance : allowances) {
          if (allowance.getCwhInTime() == null &&
              allowance.getCwhOutTime() == null) {
            allowance.setCwhInTime(sortedVcCwhInOutList.get(0).getGpsInTimeStamp());
            allowance.setCwhInTimeSource(DetentionTimeSource.VC.name());
            allowance.setCwhOutTime(
                sortedVcCwhInOutList.get(sortedVcCwhInOutList.size() - 1).getGpsOutTimestamp());
            allowance.setCwhOutTimeSource(DetentionTimeSource.VC.name());
            allowanceListWithNoInOutTs.add(allowance);
          } else {
            DateTime nonVcCwhInTime = allowance.getCwhInTime() != null ? new DateTime(allowance.getCwhInTime()).withZone(
                IST) : null;
            DateTime nonVcCwhOutTime = allowance.getCwhOutTime() != null ? new DateTime(allowance.getCwhOutTime()).withZone(
                IST) : null;

            for (GpsInOutTimestamps vc : sortedVcCwhInOutList) {
              if (TimeUtilsPrime.doTimePeriodsOverlap(nonVcCwhInTime, nonVcCwhOutTime,
                  vc.getGpsInTimeStamp(),
                  vc.getGpsOutTimestamp())) {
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

        // Each unmatched interval is keyed by its midpoint. Two intervals with the same midpoint
        // keep only the one added later.
        Map<Long, GpsInOutTimestamps> unmappedVcAvgMap = new HashMap<>();
        sortedVcCwhInOutList.stream().filter(x -> !mappedVcTimestampsList.contains(x)).forEach(
            x -> unmappedVcAvgMap.put(findAverage(x.getGpsInTimeStamp(), x.getGpsOutTimestamp()),
                x));

        Map<Long, List<PilotPayoutDetentionAllowance>> unmappedVntAvgMap = new HashMap<>();
        // Records are grouped by the midpoint of their current window so that an unmatched
        // interval extends every record sharing that window at once. Example: a record at
        // 10:05–10:50 VC and an interval 12:00–12:40 become 10:05–12:40.
        allowances.stream().filter(x -> !allowanceListWithNoInOutTs.contains(x)).forEach(x -> {
          Long key = findAverage(x.getCwhInTime(), x.getCwhOutTime());
          if (!unmappedVntAvgMap.containsKey(key)) {
            unmappedVntAvgMap.put(key, new ArrayList<>());
          }
          unmappedVntAvgMap.get(key).add(x);
        });

        List<Long> sortedVcPoints = unmappedVcAvgMap.keySet().stream().sorted().collect(
            Collectors.toList());
        List<Long> vntPoints = new ArrayList<>(unmappedVntAvgMap.keySet());

        for (Long vc : sortedVcPoints) {
          Long closestVntPoint = findClosest(vc, vntPoints);
          if (closestVntPoint != null) {
            unmappedVntAvgMap.get(closestVntPoint).forEach(x -> {
              GpsInOutTimestamps vcGps = unmappedVcAvgMap.get(vc);
              x.setCwhInTime(x.getCwhInTime() != null && (x.getCwhInTimeSource() == null
                  || x.getCwhInTimeSource().equals(DetentionTimeSource.VC.name())) ? new DateTime(
                  Math.min(x.getCwhInTime().getMillis(),
                      vcGps.getGpsInTimeStamp().getMillis())).withZone(IST)
                  : vcGps.getGpsInTimeStamp());
              x.setCwhInTimeSource(DetentionTimeSource.VC.name());
              x.setCwhOutTime(x.getCwhOutTime() != null && (x.getCwhOutTimeSource() == null
                  || x.getCwhOutTimeSource()
                  .equals(DetentionTimeSource.VC.name())) ? new DateTime(
                  Math.max(x.getCwhOutTime().getMillis(),
                      vcGps.getGpsOutTimestamp().getMillis())).withZone(IST)
                  : vcGps.getGpsOutTimestamp());
              x.setCwhOutTimeSource(DetentionTimeSource.VC.name());
            });
          }
        }
      }
    }
    return allowances;
  }

  /**
   * The midpoint is computed as start plus half the span, which stays within long range. Only one
   * bound gives that bound, and neither gives -1. Example: 10:00 and 11:00 give 10:30.
   */
  private Long findAverage(DateTime a, DateTime b) {
    Long start = a != null ? a.getMillis() : null;
    Long end = b != null ? b.getMillis() : null;
    Long avg = -1L;

    if (a != null && b != null) {
      avg = start + (end - start) / 2L;
    } else if (a != null) {
      avg = start;
    } else if (b != null) {
      avg = end;
    }

    return avg;
  }

  /**
   * Returns the point with the smallest absolute distance. A tie keeps the first in list order,
   * and an empty list returns null.
   */
  private Long findClosest(Long vc, List<Long> vntPoints) {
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
   * Records are grouped by vnt so that every pilot at the same stop ends up with the same
   * vehicle-derived in and out times. A null or empty input returns a new empty list.
   */
  private List<PilotPayoutDetentionAllowance> equateTimestampsForSameVntAndVehicleSourceForAllowances(
      List<PilotPayoutDetentionAllowance> allowances) {

    if (!CollectionUtils.isEmpty(allowances)) {
      allowances.stream().collect(
              Collectors.groupingBy(PilotPayoutDetentionAllowance::getVehicleNodeTrackingId))
          .forEach((vntId, list) -> equateTimestampsForSameVntAndVehicleSource(list));

      return allowances;
    }
    return new ArrayList<>();
  }

  /**
   * In and out are chosen separately. The first VC-sourced value in list order wins, then the
   * first VEHICLE-sourced one, and the chosen value overwrites every record in the group. If
   * neither source is present, that side is left untouched.
   */
  private void equateTimestampsForSameVntAndVehicleSource(
      List<PilotPayoutDetentionAllowance> records) {
    DateTime cwhInTime = null;
    DateTime cwhOutTime = null;
    String cwhInTimeSource = null;
    String cwhOutTimeSource = null;

    Optional<PilotPayoutDetentionAllowance> in = records.stream()
        .filter(x -> DetentionTimeSource.VC.name().equals(x.getCwhInTimeSource())).findFirst();
    if (in.isPresent()) {
      cwhInTime = in.get().getCwhInTime();
      cwhInTimeSource = in.get().getCwhInTimeSource();
    } else {
      in = records.stream()
          .filter(x -> DetentionTimeSource.VEHICLE.name().equals(x.getCwhInTimeSource()))
          .findFirst();
      if (in.isPresent()) {
        cwhInTime = in.get().getCwhInTime();
        cwhInTimeSource = in.get().getCwhInTimeSource();
      }
    }

    Optional<PilotPayoutDetentionAllowance> out = records.stream()
        .filter(x -> DetentionTimeSource.VC.name().equals(x.getCwhOutTimeSource())).findFirst();
    if (out.isPresent()) {
      cwhOutTime = out.get().getCwhOutTime();
      cwhOutTimeSource = out.get().getCwhOutTimeSource();
    } else {
      out = records.stream()
          .filter(x -> DetentionTimeSource.VEHICLE.name().equals(x.getCwhOutTimeSource()))
          .findFirst();
      if (out.isPresent()) {
        cwhOutTime = out.get().getCwhOutTime();
        cwhOutTimeSource = out.get().getCwhOutTimeSource();
      }
    }

    if (cwhInTime != null) {
      for (PilotPayoutDetentionAllowance record : records) {
        record.setCwhInTime(cwhInTime);
        record.setCwhInTimeSource(cwhInTimeSource);
      }
    }

    if (cwhOutTime != null) {
      for (PilotPayoutDetentionAllowance record : records) {
        record.setCwhOutTime(cwhOutTime);
        record.setCwhOutTimeSource(cwhOutTimeSource);
      }
    }
  }

  /**
   * When no final out exists yet, candidates are the next activity start, the POD upload unless it
   * was rejected, and the raw out unless it is TAT-based. The earliest candidate after the in time
   * wins. Example: in 09:00, next activity 13:00, POD 12:30 and VC out 12:00 give 12:00 VC. The
   * final in time is always the raw in time.
   */
  private void populateFinalCwhInOutTimeInfo(List<PilotPayoutDetentionAllowance> detentionAllowances,
      Map<Long, ClientWarehouse> cwhMap) {
    for (PilotPayoutDetentionAllowance record : detentionAllowances) {
      if (record.getFinalCwhOutTime() == null && record.getFinalCwhOutTimeSource() == null) {

        List<Pair<DateTime, String>> cwhOutTimes = new ArrayList<>();
        cwhOutTimes.add(
            Pair.of(record.getNextActivityStartTime(), DetentionTimeSource.NEXT_ACTIVITY.name()));
        if (record.getPodUploadedAtTimestamp() != null && (record.getIsPodApproved() == null
            || record.getIsPodApproved().equals(true))) {
          cwhOutTimes.add(Pair.of(record.getPodUploadedAtTimestamp(),
              DetentionTimeSource.POD_UPLOAD.name()));
        }
        if (!isTATApproachUsed(record, cwhMap)) {
          cwhOutTimes.add(Pair.of(record.getCwhOutTime(), record.getCwhOutTimeSource()));
        }

        Pair<DateTime, String> finalCwhOutTimeAndSource =
            getFinalCwhOutTimeInfo(record.getCwhInTime(), cwhOutTimes);
        if (finalCwhOutTimeAndSource != null) {
          record.setFinalCwhOutTime(finalCwhOutTimeAndSource.getLeft());
          record.setFinalCwhOutTimeSource(finalCwhOutTimeAndSource.getRight());
        }
      }

      record.setFinalCwhInTime(record.getCwhInTime());
      record.setFinalCwhInTimeSource(record.getCwhInTimeSource());

      log.info(
          "{}: Final cwh in out: {}, {}- {}, {} calculated for pilot trip id {}, vnt id {}:",
          DETENTION_CALCULATION_MARKER, record.getFinalCwhInTime(),
          record.getFinalCwhInTimeSource(), record.getFinalCwhOutTime(),
          record.getFinalCwhOutTimeSource(), record.getPilotTripId(),
          record.getVehicleNodeTrackingId());
    }
  }

  /**
   * A record counts as TAT-based when a responsible hub was set during fallback, or when its in
   * time still meets the fallback criterion. In either case its raw out time is not offered as a
   * final candidate.
   */
  private boolean isTATApproachUsed(PilotPayoutDetentionAllowance pilotDetention,
      Map<Long, ClientWarehouse> cwhMap) {
    return pilotDetention.getResponsibleHubId() != null
        || calculateFallbackTimestamp(pilotDetention.getCwhInTime() != null ? pilotDetention.getCwhInTime().getMillis() : null, pilotDetention.getCwhInTimeSource(),
        cwhMap.get(pilotDetention.getCwhId()).getLocationAccuracyNew());
  }

  /**
   * Returns null when approval is unknown, and true only when the POD is approved and belongs to
   * this record's CWH. A missing approval therefore still lets an upload time count as a
   * candidate.
   */
  private Boolean isPodUploaded(DestinationCwhPodUploadInfoDto uploadInfoDto, Long cwhId) {
    if (uploadInfoDto.getIsPodApproved() == null) {
      return null;
    }
    return uploadInfoDto.getIsPodApproved() && uploadInfoDto.getCwhId() != null && uploadInfoDto
        .getCwhId()
        .equals(cwhId);
  }

  /**
   * Returns null when the in time is missing or no candidate is strictly after it. The source is
   * taken from the first candidate in list order with the winning millis, so list order settles
   * ties.
   */
  private Pair<DateTime, String> getFinalCwhOutTimeInfo(DateTime cwhInDateTime,
      List<Pair<DateTime, String>> cwhOutTimes) {
    Long minValidCwhOutTime = null;
    String minValidCwhOutTimeSource = null;
    Pair<DateTime, String> result = null;
    if (cwhInDateTime != null) {
      Long cwhInTime = cwhInDateTime.getMillis();
      List<Long> cwhOutTimesInMillis =
          cwhOutTimes.stream()
              .filter(x -> x.getLeft() != null)
              .map(x -> x.getLeft().getMillis())
              .collect(Collectors.toList());
      Optional<Long> minValidCwhOutTimeWrapper =
          cwhOutTimesInMillis.stream().filter(x -> x > cwhInTime).min(Long::compareTo);
      if (minValidCwhOutTimeWrapper.isPresent()) {
        minValidCwhOutTime = minValidCwhOutTimeWrapper.get();
      }
    }
    if (minValidCwhOutTime != null) {
      Long minValidCwhOutTimeFinal = minValidCwhOutTime;
      minValidCwhOutTimeSource =
          cwhOutTimes.stream()
              .filter(
                  x ->
                      x.getLeft() != null && minValidCwhOutTimeFinal.equals(x.getLeft().getMillis()))
              .findFirst()
              .get()
              .getRight();
      result =
          Pair.of(
              new DateTime(minValidCwhOutTimeFinal).withZone(IST), minValidCwhOutTimeSource);
    }
    return result;
  }

  /**
   * The owning duty is reached through the previous activity, or through the next activity when
   * there is no previous one. A final out after the duty's completion is pulled back to it with
   * source DUTY. Example: final out 19:00 with the duty completed at 18:00 gives 18:00. Records
   * with no duty or no completion are skipped with a warning.
   */
  private void applyUpperCapOnCwhOutTime(List<PilotPayoutDetentionAllowance> detentionAllowances, List<PilotActivity> activities, Map<Long, PilotDuty> dutyMap) {
    Map<Long, Long> activityIdToDutyIdMap = activities.stream().collect(Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotDutyId));
    for (PilotPayoutDetentionAllowance allowance : detentionAllowances) {
      Long activityId = allowance.getPreviousActivityId() != null ? allowance.getPreviousActivityId() : allowance.getNextActivityId();
      PilotDuty duty = dutyMap.get(activityIdToDutyIdMap.get(activityId));
      if (duty == null || duty.getActualCompletionTimestamp() == null) {
        log.warn("{}: Data inconsistency, no duty corresponding activity id:{}, ", DETENTION_CALCULATION_MARKER, activityId);
        continue;
      }
      if (allowance.getFinalCwhOutTime() != null && allowance.getFinalCwhOutTime().isAfter(duty.getActualCompletionTimestamp())) {
        allowance.setFinalCwhOutTime(duty.getActualCompletionTimestamp());
        allowance.setFinalCwhOutTimeSource(DetentionTimeSource.DUTY.name());
      }
    }
  }

  /**
   * A final in time before the duty's report time is raised to it with source DUTY, so detention
   * never starts before the pilot reported. Records with no duty or report time are skipped.
   */
  private void applyLowerCapOnCwhInTime(List<PilotPayoutDetentionAllowance> detentionAllowances, List<PilotActivity> activities, Map<Long, PilotDuty> dutyMap) {
    Map<Long, Long> activityIdToDutyIdMap = activities.stream().collect(Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotDutyId));
    for (PilotPayoutDetentionAllowance allowance : detentionAllowances) {
      Long activityId = allowance.getPreviousActivityId() != null ? allowance.getPreviousActivityId() : allowance.getNextActivityId();
      PilotDuty duty = dutyMap.get(activityIdToDutyIdMap.get(activityId));
      if (duty == null || duty.getActualReportTimestamp() == null) {
        log.error("{}: Data inconsistency, no duty corresponding activity id:{}, ", DETENTION_CALCULATION_MARKER, activityId);
        continue;
      }

      if (allowance.getFinalCwhInTime() != null && allowance.getFinalCwhInTime().isBefore(duty.getActualReportTimestamp())) {
        allowance.setFinalCwhInTime(duty.getActualReportTimestamp());
        allowance.setFinalCwhInTimeSource(DetentionTimeSource.DUTY.name());
      }
    }
  }


  /**
   * Stops are ordered by departure timestamp, with stop sequence as the tie-breaker, and each
   * adjacent pair of distinct vnts is passed to correctOverlapCases. The VC entry chosen for each
   * side is the trip's first entry that is untyped or contained in the running status, so a
   * failure label also matches its base event type.
   */
  private List<PilotPayoutDetentionAllowance> postProcessData(
      List<PilotPayoutDetentionAllowance> allowances,
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackingDtos,
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToTripNodeWaitingTimesMap) {
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vehicleNodeTrackingDtos.stream()
            .collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));

    allowances.stream().collect(
        Collectors.groupingBy(x -> vntMap.get(x.getVehicleNodeTrackingId()).getVehicleNumber()))
        .forEach(
            (vehicle, allowanceList) -> {
              allowanceList.sort((a1, a2) ->
                  vntMap.get(a1.getVehicleNodeTrackingId()).getDepartureTimestamp().equals(
                      vntMap.get(a2.getVehicleNodeTrackingId()).getDepartureTimestamp()) ? vntMap.get(
                      a1.getVehicleNodeTrackingId()).getStopSequence().compareTo(
                      vntMap.get(a2.getVehicleNodeTrackingId()).getStopSequence()) :
                      vntMap.get(a1.getVehicleNodeTrackingId()).getDepartureTimestamp().compareTo(vntMap.get(
                          a2.getVehicleNodeTrackingId()).getDepartureTimestamp()));

              List<Long> distinctSortedVntIdList =
                  allowanceList.stream().map(x -> x.getVehicleNodeTrackingId()).distinct().collect(
                      Collectors.toList());

              Map<Long, List<PilotPayoutDetentionAllowance>> vntIdToAllowanceList =
                  allowanceList.stream().collect(
                      Collectors.groupingBy(PilotPayoutDetentionAllowance::getVehicleNodeTrackingId));
              for (int i = 0; i < distinctSortedVntIdList.size() - 1; i++) {
                List<PilotPayoutDetentionAllowance> records =
                    vntIdToAllowanceList.get(distinctSortedVntIdList.get(i));
                List<PilotPayoutDetentionAllowance> nextRecords =
                    vntIdToAllowanceList.get(distinctSortedVntIdList.get(i + 1));
                CwhDetentionTimeDto vcRecord =
                    journeyIdToTripNodeWaitingTimesMap.containsKey(records.get(0).getTripId())
                        ? journeyIdToTripNodeWaitingTimesMap.get(records.get(0).getTripId()).stream()
                        .filter(x -> x.getEventType()==null ||
                            records.get(0).getTripRunningStatus().contains(x.getEventType()))
                        .findFirst()
                        .orElse(null) : null;
                CwhDetentionTimeDto vcNextRecord =
                    journeyIdToTripNodeWaitingTimesMap.containsKey(nextRecords.get(0).getTripId())
                        ? journeyIdToTripNodeWaitingTimesMap.get(nextRecords.get(0).getTripId()).stream()
                        .filter(x -> x.getEventType()==null ||
                            nextRecords.get(0).getTripRunningStatus().contains(x.getEventType()))
                        .findFirst()
                        .orElse(null) : null;
                correctOverlapCases(records, nextRecords, vcRecord, vcNextRecord);

                log.info(
                    "{}: Post processing completed for {} and {} pilot detentions on adjacent" +
                        " vnt ids {}, {}", DETENTION_CALCULATION_MARKER,
                    records.size(), nextRecords.size(), distinctSortedVntIdList.get(i),
                    distinctSortedVntIdList.get(i + 1));
              }
            });
    return allowances;
  }

  /**
   * a and b are the earliest final in and latest final out at the first stop, and c and d the same
   * for the next stop. A zero overlap (b equals c) makes WFL invalid for unloading at the first
   * stop. A positive overlap extends the first stop's in to min(a, c), caps its out at the overlap
   * midpoint, raises the next stop's in to that midpoint and sets its out to max(b, d). Example:
   * 10:00–14:00 and 13:00–16:00 become 10:00–13:30 and 13:30–16:00.
   */
  private Long correctOverlapCases(List<PilotPayoutDetentionAllowance> records,
      List<PilotPayoutDetentionAllowance> nextRecords,
      CwhDetentionTimeDto vcRecord, CwhDetentionTimeDto vcNextRecord) {
    Long overlapTime = 0L;
    try {
      PilotPayoutDetentionAllowance recordWithMinCwh1InTime =
          records.stream().filter(x -> x.getFinalCwhInTime() != null).min(
              Comparator.comparing(PilotPayoutDetentionAllowance::getFinalCwhInTime)).orElse(null);

      PilotPayoutDetentionAllowance recordWithMaxCwh1OutTime =
          records.stream().filter(x -> x.getFinalCwhOutTime() != null).max(
              Comparator.comparing(PilotPayoutDetentionAllowance::getFinalCwhOutTime)).orElse(null);

      PilotPayoutDetentionAllowance recordWithMinCwh2InTime =
          nextRecords.stream()
              .filter(x -> x.getFinalCwhInTime() != null)
              .min(Comparator.comparing(PilotPayoutDetentionAllowance::getFinalCwhInTime))
              .orElse(null);

      PilotPayoutDetentionAllowance recordWithMaxCwh2OutTime =
          nextRecords.stream()
              .filter(x -> x.getFinalCwhOutTime() != null)
              .max(Comparator.comparing(PilotPayoutDetentionAllowance::getFinalCwhOutTime))
              .orElse(null);

      if (recordWithMinCwh2InTime != null && recordWithMaxCwh1OutTime != null) {
        Long b = new Long(recordWithMaxCwh1OutTime.getFinalCwhOutTime().getMillis());
        String bSource = recordWithMaxCwh1OutTime.getFinalCwhOutTimeSource();

        Long c = new Long(recordWithMinCwh2InTime.getFinalCwhInTime().getMillis());
        String cSource = recordWithMinCwh2InTime.getFinalCwhInTimeSource();

        overlapTime = b - c;
        if (overlapTime == 0L) {
          records.forEach(
              x -> {
                if (TripNodeEventType.STOPPED_AT_UNLOADING.name().equals(x.getTripRunningStatus())) {
                  x.setIsWflValid(false);
                }
              });
        }
        if (overlapTime > 0L) {
          Long a =
              new Long(
                  (recordWithMinCwh1InTime != null
                      && recordWithMinCwh1InTime.getFinalCwhInTime() != null)
                      ? recordWithMinCwh1InTime.getFinalCwhInTime().getMillis()
                      : Long.MAX_VALUE);
          Long d =
              new Long(
                  recordWithMaxCwh2OutTime != null && recordWithMaxCwh2OutTime.getFinalCwhOutTime()
                      != null
                      ? recordWithMaxCwh2OutTime.getFinalCwhOutTime().getMillis()
                      : Long.MIN_VALUE);

          Long minUnloadingStartTime = Math.min(a, c);
          String minUnloadingStartTimeSource =
              minUnloadingStartTime.equals(c)
                  ? cSource
                  : recordWithMinCwh1InTime.getFinalCwhInTimeSource();
          Long overlapMidTime = b - (overlapTime / 2);
          Long maxLoadingEndTime = Math.max(b, d);
          String maxLoadingEndTimeSource =
              maxLoadingEndTime.equals(b)
                  ? bSource
                  : recordWithMaxCwh2OutTime.getFinalCwhOutTimeSource();

          records.forEach(
              x -> {
                x.setFinalCwhInTime(new DateTime(minUnloadingStartTime).withZone(IST));
                x.setFinalCwhInTimeSource(
                    minUnloadingStartTimeSource.equals(x.getFinalCwhInTimeSource())
                        ? minUnloadingStartTimeSource
                        : minUnloadingStartTimeSource.concat(OVERLAP_ADJUSTMENT));
                if (x.getFinalCwhOutTime() == null
                    || x.getFinalCwhOutTime().isAfter(overlapMidTime)) {
                  x.setFinalCwhOutTime(new DateTime(overlapMidTime).withZone(IST));
                  x.setFinalCwhOutTimeSource(bSource.concat(OVERLAP_ADJUSTMENT));
                  if (TripNodeEventType.STOPPED_AT_UNLOADING.name().equals(x.getTripRunningStatus())) {
                    x.setIsWflValid(false);
                  }
                }
              });

          nextRecords.forEach(
              x -> {
                if (x.getFinalCwhInTime() == null
                    || x.getFinalCwhInTime().isBefore(overlapMidTime)) {
                  x.setFinalCwhInTime(new DateTime(overlapMidTime).withZone(IST));
                  x.setFinalCwhInTimeSource(cSource.concat(OVERLAP_ADJUSTMENT));
                }
                x.setFinalCwhOutTime(new DateTime(maxLoadingEndTime).withZone(IST));
                x.setFinalCwhOutTimeSource(
                    maxLoadingEndTimeSource.equals(x.getFinalCwhOutTimeSource())
                        ? maxLoadingEndTimeSource
                        : maxLoadingEndTimeSource.concat(OVERLAP_ADJUSTMENT));
              });

          // Both VC entries receive the same merged list of ignore intervals, so the time ignored
          // later is subtracted consistently on both sides of the moved boundary.
          List<GpsInOutTimestamps> updatedIgnoreMillisList = new ArrayList<>();
          if (vcRecord != null && !CollectionUtils.isEmpty(vcRecord.getIgnoreGpsInOutTimeList())) {
            updatedIgnoreMillisList.addAll(vcRecord.getIgnoreGpsInOutTimeList());
          }
          if (vcNextRecord != null
              && !CollectionUtils.isEmpty(vcNextRecord.getIgnoreGpsInOutTimeList())) {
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
      log.warn("Error experienced while correcting overlap for vnts: {}, {}, overlap time: {}",
          records.get(0).getVehicleNodeTrackingId(),
          nextRecords.get(0).getVehicleNodeTrackingId(), overlapTime);
    }

    return overlapTime;
  }

  /**
   * Groups records by pilot, removes that pilot's duplicates and then sets LUL and WFL millis on
   * each remaining record. The VC entry used for ignore time is the trip's first entry that is
   * untyped or of the record's detention type.
   */
  private List<PilotPayoutDetentionAllowance> calculateDetentionAllowance(
      List<PilotPayoutDetentionAllowance> detentionAllowanceList,
      List<VehicleNodeTrackingDetentionAllowanceDto> vehicleNodeTrackings,
      Map<Long, List<CwhDetentionTimeDto>> journeyIdToVcInfoMap,
      List<PilotActivity> activities,
      List<PilotActivityPlan> activityPlans) {
    Map<Long, List<PilotPayoutDetentionAllowance>> pilotIdToDetentionAllowanceMap =
        detentionAllowanceList.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));
    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vehicleNodeTrackings.stream()
            .collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    Map<Long, PilotActivity> activityMap =
        activities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
    Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap =
        activityPlans.stream()
            .filter(x -> x.getVehicleNodeTrackingId() != null)
            .collect(Collectors.groupingBy(PilotActivityPlan::getVehicleNodeTrackingId));
    Map<Long, List<PilotActivityPlan>> activityIdToPlanMap =
        activityPlans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));

    List<PilotPayoutDetentionAllowance> newList = new ArrayList<>();
    for (Map.Entry<Long, List<PilotPayoutDetentionAllowance>> entry : pilotIdToDetentionAllowanceMap.entrySet()) {
      List<PilotPayoutDetentionAllowance> detentionAllowances = entry.getValue();
      detentionAllowances = removeDuplicatesForSinglePilot(detentionAllowances);

      newList.addAll(detentionAllowances);

      for (int i = 0; i < detentionAllowances.size(); i++) {

        PilotPayoutDetentionAllowance record = detentionAllowances.get(i);
        DetentionType detentionType = getDetentionTypeFromTripRunningStatus(record.getTripRunningStatus(), false);
        CwhDetentionTimeDto recordVcInfo =
            journeyIdToVcInfoMap.containsKey(record.getTripId()) ?
                journeyIdToVcInfoMap
                    .get(record.getTripId())
                    .stream()
                    .filter(x -> x.getEventType() == null || getDetentionTypeFromTripRunningStatus(x.getEventType(), false).equals(detentionType))
                    .findFirst()
                    .orElse(null) : null;

        record.setLulTimeInMillis(
            calculateLoadingUnloadingDetentionAllowance(record, recordVcInfo));
        // The plan is the one on this vnt that belongs to an activity of the same pilot. With
        // none, the WFL calculation fails inside its catch and yields 0.
        PilotActivityPlan relevantPlan =
            vntIdToActivityPlanMap.get(record.getVehicleNodeTrackingId()).stream()
                .filter(x -> activityMap
                    .get(x.getPilotActivityId())
                    .getPilotId().equals(record.getPilotId()))
                .findFirst()
                .orElse(null);

        record.setWflTimeInMillis(
            calculateWaitForLoadDetentionAllowance(record, relevantPlan, activityMap,
                activityIdToPlanMap, vntMap));

        log.info(
            "{}: Detention time(lul:{}, wfl:{}) calculated for pilot trip" +
                " id={} and vnt id={}", DETENTION_CALCULATION_MARKER,
            record.getLulTimeInMillis(), record.getWflTimeInMillis(), record.getPilotTripId(),
            record.getVehicleNodeTrackingId());
      }
    }
    return newList;
  }

  /**
   * Records are sorted by previous activity id, falling back to the next activity id. A record is
   * dropped when it matches the last kept record on trip, vnt and running status, so only
   * duplicates adjacent after sorting are removed. The given list is sorted and modified in place.
   */
  List<PilotPayoutDetentionAllowance> removeDuplicatesForSinglePilot(List<PilotPayoutDetentionAllowance> detentionAllowances)  {
    detentionAllowances.sort(Comparator.comparing(x -> x.getPreviousActivityId() != null ? x.getPreviousActivityId() : x.getNextActivityId()));
    if (!CollectionUtils.isEmpty(detentionAllowances)) {
      PilotPayoutDetentionAllowance previousRecord = detentionAllowances.get(0);
      List<PilotPayoutDetentionAllowance> removeList = new ArrayList<>();
      for (int i = 1; i < detentionAllowances.size(); i++) {
        if (detentionAllowances.get(i).getTripId().equals(previousRecord.getTripId()) &&
            detentionAllowances.get(i).getVehicleNodeTrackingId().equals(previousRecord.getVehicleNodeTrackingId()) &&
            detentionAllowances.get(i).getTripRunningStatus().equals(previousRecord.getTripRunningStatus())) {
          removeList.add(detentionAllowances.get(i));
        }
        else {
          previousRecord = detentionAllowances.get(i);
        }
      }

      detentionAllowances.removeAll(removeList);
    }
    return detentionAllowances;
  }

  /**
   * LUL is final out minus final in, less the ignored intervals inside that window. Ignore time is
   * subtracted only for a positive span. Example: 10:00–14:00 with 12:00–12:30 ignored gives
   * 3h30m. An exception is logged and the value computed so far is returned.
   */
  private Long calculateLoadingUnloadingDetentionAllowance(
      PilotPayoutDetentionAllowance record, CwhDetentionTimeDto vcInfo) {
    Long lulDetentionInMillis = 0L;
    try {
      Long minValidCwhOutTime =
          record.getFinalCwhOutTime() != null ? record.getFinalCwhOutTime().getMillis() : null;
      if (minValidCwhOutTime != null && record.getFinalCwhInTime() != null) {
        lulDetentionInMillis = minValidCwhOutTime - record.getFinalCwhInTime().getMillis();
      }
      if (lulDetentionInMillis > 0) {
        Long ignoreMillis =
            calcIgnoreMillis(
                record.getFinalCwhInTime() != null ? record.getFinalCwhInTime().getMillis() : null,
                record.getFinalCwhOutTime() != null ? record.getFinalCwhOutTime().getMillis()
                    : null,
                vcInfo != null ? vcInfo.getIgnoreGpsInOutTimeList() : new ArrayList<>());
        lulDetentionInMillis = lulDetentionInMillis - ignoreMillis;
        record.setIgnoreMillis(ignoreMillis);
      }
    } catch (Exception ex) {
      log.error(
          "Error experienced while calculating loading/unloading detention, for record:{}",
          record.toString());
    }
    return lulDetentionInMillis;
  }

  /**
   * WFL applies only to a STOPPED_AT_UNLOADING record whose WFL has not been invalidated, that has
   * a final out source and a next activity, and whose stop is the last of its journey. The wait
   * runs from the final out time to an end time found among later activities of the same duty,
   * minus the minimum wait, and never goes below zero.
   */
  private Long calculateWaitForLoadDetentionAllowance(
      PilotPayoutDetentionAllowance record,
      PilotActivityPlan relevantPlan,
      Map<Long, PilotActivity> activityMap,
      Map<Long, List<PilotActivityPlan>> activityPlanMap,
      Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    Long wflDetentionInMillis = 0L;
    try {
      VehicleNodeTrackingDetentionAllowanceDto relevantVnt =
          vntMap.get(relevantPlan.getVehicleNodeTrackingId());
      if (((record.getIsWflValid() == null || record.getIsWflValid()) &&
          TripNodeEventType.STOPPED_AT_UNLOADING.name().equals(record.getTripRunningStatus())) &&
          record.getFinalCwhOutTimeSource() != null &&
          record.getNextActivityId() != null &&
          relevantVnt.getStopSequence().equals(relevantVnt.getMaxSequence())) {

        Long minCwhOutTime =
            record.getFinalCwhOutTime() != null ? record.getFinalCwhOutTime().getMillis() : null;

        PilotActivity startingActivity = activityMap.get(record.getPreviousActivityId());
        List<PilotActivity> relevantActivities =
            activityMap.values().stream()
                .filter(
                    x -> x.getPilotDutyId().equals(startingActivity.getPilotDutyId())
                        && x.getId() > startingActivity.getId())
                .collect(Collectors.toList());

        Pair<PilotActivity, Long> nextActivityAndWflEndTime =
            getNextActivityAndEndTimeForWflCalculation(
                new ArrayList<>(vntMap.values()),
                activityPlanMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()),
                relevantActivities,
                startingActivity.getVehicleNumber(),
                startingActivity);

        if (minCwhOutTime != null) {
          // Example: with a final out at 10:00, a wait-for-load end at 20:00 and minimum wait M,
          // the result is 10h - M. A wait shorter than M yields 0.
          wflDetentionInMillis = Math.max(0L,
              nextActivityAndWflEndTime.getRight()
                  - minCwhOutTime
                  - PilotPayoutCalculationConstants.MINIMUM_WAIT_HOURS_FOR_WFL_PAYMENT_IN_MILLIS);
          record.setWflEndTime(new DateTime(nextActivityAndWflEndTime.getRight()));

          // Drop the waiting time if the next node was added manually and the waiting time is below the minimum wait.
          if (isNodeAdditionManual(activityPlanMap.get(nextActivityAndWflEndTime.getLeft().getId()), vntMap)) {
            if (wflDetentionInMillis < PilotPayoutCalculationConstants.MINIMUM_WAIT_HOURS_FOR_WFL_PAYMENT_IN_MILLIS) {
              wflDetentionInMillis = 0L;
            }
          }
        }
      }
    } catch (Exception ex) {
      log.error(
          "Error experienced while calculating wait for load detention for record: {}, wfl: {}",
          record.toString(), wflDetentionInMillis, ex);
    }
    return wflDetentionInMillis;
  }

  /**
   * Orders activities as a chain. It starts from the given activity or the lowest id. Each next
   * step is the lowest-id unvisited activity starting where the current one ends, or failing that
   * the lowest-id unvisited activity with a larger id. Example: A1(H→C1), A3(C1→C2), A2(X→Y) gives
   * A1, A3, and A2 is never reached. Plans are then flattened in that order, each activity's plans
   * sorted by node sequence.
   */
  @Override
  public List<PilotActivityPlan> getSortedActivityPlansOfPilot(
      PilotActivity startingActivity,
      List<PilotActivity> activities, List<PilotActivityPlan> activityPlans) {

    List<PilotActivityPlan> sortedRelevantPlans = new ArrayList<>();
    if (!CollectionUtils.isEmpty(activities)
        && !CollectionUtils.isEmpty(activityPlans)) {
      if (startingActivity == null) {
        startingActivity =
            activities.stream()
                .min(Comparator.comparing(PilotActivity::getId))
                .orElse(null);
      }

      List<PilotActivity> sortedRelevantActivities = new ArrayList<>();
      PilotActivity previousActivity = startingActivity;
      while (previousActivity != null) {
        sortedRelevantActivities.add(previousActivity);
        PilotActivity currentActivity = previousActivity;
        previousActivity =
            activities.stream()
                .filter(
                    x ->
                        !sortedRelevantActivities.contains(x)
                            && x.getStartNode().equals(currentActivity.getEndNode()))
                .min(Comparator.comparing(PilotActivity::getId))
                .orElse(
                    activities.stream()
                        .filter(
                            x ->
                                !sortedRelevantActivities.contains(x)
                                    && x.getId() > currentActivity.getId())
                        .min(Comparator.comparing(PilotActivity::getId))
                        .orElse(null));
      }

      Map<Long, List<PilotActivityPlan>> activityIdToPlansMap =
          activityPlans.stream()
              .collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));

      sortedRelevantPlans = sortedRelevantActivities
          .stream()
          .filter(x -> activityIdToPlansMap.containsKey(x.getId()))
          .map(x ->
              activityIdToPlansMap.get(x.getId()).stream().sorted(
                  Comparator.comparing(PilotActivityPlan::getNodeSequence))
                  .collect(Collectors.toList()))
          .flatMap(Collection::stream)
          .collect(Collectors.toList());
    }
    return sortedRelevantPlans;
  }

  /**
   * Scans the later plans, excluding the starting activity's own, for the last plan of each
   * activity. Such a plan with no vnt, or one on another vehicle, stops the scan as invalid. A vnt
   * outside this vehicle's rows counts as valid, and a known vnt is valid only for an indent
   * cancellation. The end time is the chosen activity's completion time when valid and completed,
   * and its creation time otherwise.
   */
  private Pair<PilotActivity, Long> getNextActivityAndEndTimeForWflCalculation(
      List<VehicleNodeTrackingDetentionAllowanceDto> vntList,
      List<PilotActivityPlan> activityPlans,
      List<PilotActivity> relevantActivites,
      String vehicleNumber,
      PilotActivity startingActivity)
      throws PrimeException {

    if (CollectionUtils.isEmpty(relevantActivites)) {
      throw new PrimeException("Relevant activities cannot be empty!");
    }

    List<PilotActivityPlan> sortedRelevantPlans =
        getSortedActivityPlansOfPilot(
            startingActivity, relevantActivites, activityPlans).stream().filter(
            x -> !x.getPilotActivityId().equals(startingActivity.getId())).collect(
            Collectors.toList());

    Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap =
        vntList.stream()
            .collect(Collectors.toMap(VehicleNodeTrackingDetentionAllowanceDto::getId, x -> x));
    Map<Long, PilotActivity> activityMap =
        relevantActivites.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));

    // The default used when no plan ends an activity is the first activity in the given list,
    // which does not have to be the lowest id.
    PilotActivity nextActivity = relevantActivites.get(0);
    Boolean isActivityValid = false;
    for (int i = 0; i < sortedRelevantPlans.size(); i++) {
      PilotActivityPlan activityPlan = sortedRelevantPlans.get(
          i);
      PilotActivityPlan nextActivityPlan = (i + 1) < sortedRelevantPlans.size() ? sortedRelevantPlans.get(i + 1) : null;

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

        if (activityPlan.getVehicleNodeTrackingId() != null && !vntMap.containsKey(activityPlan.getVehicleNodeTrackingId())){

          isActivityValid = true;
        }
        else {
          if (!isJourneyPartOfIndentCancellation(vntMap.get(activityPlan.getVehicleNodeTrackingId()),
              nextActivityPlan != null ? (nextActivityPlan.getVehicleNodeTrackingId() != null) ?
                  vntMap.get(nextActivityPlan.getVehicleNodeTrackingId()) : null :
                  null)) {
            isActivityValid = false;
            break;
          }
          isActivityValid = true;
          log.info("PAYOUT: Indent cancellation event for vnt id={}, pilot id={}",
              (nextActivityPlan != null ? nextActivityPlan.getVehicleNodeTrackingId() : null), nextActivity.getPilotId());
        }
      }
    }
    return Pair.of(nextActivity,
        isActivityValid && nextActivity.getActualCompletionTime() != null ? nextActivity.getActualCompletionTime().getMillis() : nextActivity.getCreatedTimestamp().getMillis());
  }

  /**
   * True only when the end row is not a TRIP, the following row is missing, is not a TRIP or is on
   * another vehicle, and the end row is a CWH with duty type POST_TRIP_DRYRUN.
   */
  private boolean isJourneyPartOfIndentCancellation(VehicleNodeTrackingDetentionAllowanceDto endVnt, VehicleNodeTrackingDetentionAllowanceDto nextVnt) {
    boolean result;
    if (!endVnt.getJourneyType().equals(JourneyType.TRIP) && (nextVnt == null || !nextVnt.getJourneyType().equals(JourneyType.TRIP) || !endVnt.getVehicleNumber().equals(nextVnt.getVehicleNumber()))) {
      result = endVnt.getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && endVnt.getVehicleDutyType().equals(VehicleDutyType.POST_TRIP_DRYRUN);
    }
    else {
      result = false;
    }

    return result;
  }

  /**
   * Looks at the first plan with a vnt, by node sequence, in the next activity. The node counts as
   * manual when its row has a creator other than the system user. A row missing from the map
   * throws inside the try, which logs a warning and returns false.
   */
  private Boolean isNodeAdditionManual(List<PilotActivityPlan> plans, Map<Long, VehicleNodeTrackingDetentionAllowanceDto> vntMap) {
    Boolean result = false ;
    PilotActivityPlan nextPlan = plans.stream().sorted(Comparator.comparing(PilotActivityPlan :: getNodeSequence)).
        filter(x -> x.getVehicleNodeTrackingId() != null).
        findFirst().orElse(null);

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
   * Keeps only ignore intervals that end after the start and begin before the end, then copies and
   * sorts them. The first interval is clipped to the start and the last to the end, and the spans
   * are summed. Example: window 10:00–14:00 with 09:30–10:30 and 13:30–15:00 ignored gives 30 + 30
   * = 60 minutes.
   */
  private Long calcIgnoreMillis(Long startTimestamp, Long endTimestamp,
      List<GpsInOutTimestamps> ignoreGpsInOutList) {
    Long result = 0L;

    if (!CollectionUtils.isEmpty(ignoreGpsInOutList)) {
      ignoreGpsInOutList = ignoreGpsInOutList.stream()
          .filter(x -> (startTimestamp == null || x.getGpsOutTimestamp().isAfter(startTimestamp))
              && (endTimestamp == null || x.getGpsInTimeStamp().isBefore(endTimestamp)))
          .distinct()
          .map(x -> new GpsInOutTimestamps(x.getGpsInTimeStamp(), x.getGpsOutTimestamp()))
          .sorted(Comparator.comparing(GpsInOutTimestamps::getGpsInTimeStamp))
          .collect(Collectors.toList());

      if (!CollectionUtils.isEmpty(ignoreGpsInOutList)) {
        // Clipping changes only copies of the intervals, so the VC entry keeps its original
        // bounds.
        if (startTimestamp != null && ignoreGpsInOutList.get(0).getGpsInTimeStamp()
            .isBefore(startTimestamp)) {
          ignoreGpsInOutList.get(0)
              .setGpsInTimeStamp(new DateTime(startTimestamp).withZone(IST));
        }

        if (endTimestamp != null && ignoreGpsInOutList.get(ignoreGpsInOutList.size() - 1)
            .getGpsOutTimestamp().isAfter(endTimestamp)) {
          ignoreGpsInOutList.get(ignoreGpsInOutList.size() - 1)
              .setGpsOutTimestamp(new DateTime(endTimestamp).withZone(IST));
        }

        for (GpsInOutTimestamps currentGpsInOutTimes : ignoreGpsInOutList) {
          result = result + (currentGpsInOutTimes.getGpsOutTimestamp().getMillis()
              - currentGpsInOutTimes.getGpsInTimeStamp().getMillis());
        }
      }
    }
    return result;
  }

  /**
   * For an in time, adds the travel delta for the vehicle type on the polyline from the node to
   * the hub, plus the fixed hub-to-CWH constant, to the node's out time. For an out time,
   * subtracts the hub-to-node delta plus the same constant from the node's in time. It returns
   * null when the node, hub, polyline or time is missing.
   */
  private Long calculateUsingTatFromResponsibleHub(NodeDto node, DateTime nodeInOrOutTime, Long responsibleHubId, String vehicleType, boolean isCwhIn){
    Long cwhInOrOutTime = null;

    if (node != null && responsibleHubId != null){
      if(isCwhIn) {
        HopPolylineDto hopPolylineIn = hopPolylineService.getHopPolyline(node, new NodeDto(responsibleHubId, NodeType.PITSTOP), false);
        if (null != hopPolylineIn && null != nodeInOrOutTime) {
          cwhInOrOutTime = nodeInOrOutTime.getMillis() + hopPolylineIn.getDeltaMillis(vehicleType)
              + PilotPayoutCalculationConstants.RESPONSIBLE_HUB_TO_CWH_DISTANCE_IN_MILLIS;
        }
      }
      else {
        HopPolylineDto hopPolylineOut = hopPolylineService.getHopPolyline( new NodeDto(responsibleHubId, NodeType.PITSTOP), node, false);
        if (null != hopPolylineOut && null != nodeInOrOutTime) {
          cwhInOrOutTime = nodeInOrOutTime.getMillis() -
              (hopPolylineOut.getDeltaMillis(vehicleType) + PilotPayoutCalculationConstants.RESPONSIBLE_HUB_TO_CWH_DISTANCE_IN_MILLIS);
        }
      }
    }
    return cwhInOrOutTime;
  }
}
//CHECKSTYLE:ON
