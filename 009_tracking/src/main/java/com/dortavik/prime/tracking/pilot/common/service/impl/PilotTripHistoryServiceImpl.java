/*
 * Turns a completed pilot activity into trip history rows and then scores the trip those rows
 * belong to. updatePilotTripHistory finds or creates the PilotTrip, splits the activity's ordered
 * plan nodes into driving and waiting legs, and saves them. populatePilotTripPerformance then
 * reloads every active row of the trips. populatePilotTripTimes fills each row's times from GPS
 * tracking, pilot app actions and PSE logs, and adds estimated TAT, distances and mileage;
 * calculate rolls the rows up into trip distance, mileage, performance flags and incentive points.
 * The hasFilling map is shared by those two steps and lets a trip with a detected refuel skip
 * recalculation, and rows must get their times before calculate runs because credits and TAT are
 * built from those times.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.algorithm.PointsAlgorithm;
import com.dortavik.prime.tracking.pilot.common.algorithm.PointsCoefficient;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleMileageDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleTypeDependentPropertiesV1Dto;
import com.dortavik.prime.tracking.pilot.common.dto.app.NodeInOutInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.EtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.InterNodeTransitDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.MedianTat;
import com.dortavik.prime.tracking.pilot.common.model.mysql.log.MileageServiceLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PseActionLogRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotPenaltyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotTripHistoryRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotTripRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.log.MileageServiceLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DistanceCoveredApiService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.EtaApiService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.NodeAdjacencyMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.SourceMileageApiService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.incentive.MedianTatService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.TripBonusService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators are all field-injected; besides its repositories it reads
 * tracking, ETA, mileage and distance services and writes trips, history rows, penalties and
 * mileage logs.
 */
@Service
public class PilotTripHistoryServiceImpl implements PilotTripHistoryService {

    private static final Logger log = LoggerFactory.getLogger(PilotTripHistoryServiceImpl.class);

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityPlanService activityPlanService;

    @Autowired
    private PilotTripHistoryRepository pilotTripHistoryRepository;

    /**
     * Supplies both the batch of vehicle node tracking rows whose GPS in/out timestamps drive the
     * row times, and vehicle info for trips that still lack a vehicle type.
     */
    @Autowired
    private VehicleTrackingTriggerService vehicleTrackingService;

    @Autowired
    private VehicleService vehicleService;

    @Autowired
    private VehicleTypeService vehicleTypeService;

    @Autowired
    private PilotTripRepository pilotTripRepository;

    @Autowired
    private SourceMileageApiService sourceMileageApiService;

    @Autowired
    private PilotPenaltyRepository pilotPenaltyRepository;

    @Autowired
    private PilotAppUserPropertyService pilotAppUserPropertyService;

    @Autowired
    private PilotMileageDataService pilotMileageDataService;

    @Autowired
    private DistanceCoveredApiService distanceCoveredApiService;

    @Autowired
    private HopPolylineService hopPolylineService;

    @Autowired
    private EtaApiService etaApiService;

    @Autowired
    private NodeAdjacencyMileageDataService nodeAdjacencyMileageDataService;

    @Autowired
    private MileageServiceLogRepository mileageServiceLogRepository;

    @Autowired
    private TripBonusService tripBonusService;

    @Autowired
    private PseActionLogRepository pseActionLogRepository;

    @Autowired
    private PilotActionService pilotActionService;

    @Autowired
    private DutyService dutyService;

    @Autowired
    private DetentionBonusService detentionBonusService;

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    @Lazy
    private PilotPoolCacheService pilotPoolCacheService;

    @Autowired
    private PilotTripService pilotTripService;

    @Autowired
    private PayoutEventGenerator payoutEventGenerator;

    @Autowired
    private MedianTatService medianTatService;

    /**
     * Runs in one transaction that rolls back on any Exception. The trip and the activity are
     * saved before the plans are read, so the early null return for an activity without active
     * plans still commits those two writes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PilotTrip updatePilotTripHistory(Long activityId, PilotActivity activity) throws Exception {
        // With no activity passed in, activityId must identify a stored PilotActivity, because the
        // status check below dereferences the loaded result.
        if (activity == null) {
            // activityID - pilotActivityId
            activity = activityService.getById(activityId);
        }

        // Only completed activities produce history; any other status returns null before anything
        // is written.
        if (activity.getActivityStatus() != ActivityStatus.COMPLETED) {
            return null;
        }
        // getPilotTrip either reuses a trip or builds a new, unsaved one; saving here gives a new
        // trip the id that the activity link and every new history row need.
        PilotTrip pilotTrip = getPilotTrip(activity);

        pilotTrip = pilotTripRepository.save(pilotTrip);

        // The activity only lacks a trip id when getPilotTrip matched or created the trip by
        // lookup, so the link is recorded once and kept afterwards.
        if (activity.getPilotTripId() == null) {
            activity.setPilotTripId(pilotTrip.getId());
        }

        activityService.saveOptimistic(activity);

        // Only active plans of this activity become legs; with none, no history rows, performance
        // or penalties are produced.
        List<PilotActivityPlan> planList = activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
        if (CollectionUtils.isEmpty(planList)) {
            log.info("invalid plan activityId {}", activityId);
            return null;
        }

        // addPilotTripTransaction pairs each plan with a later one in list position, so the plans
        // must be in their Comparable order first.
        Collections.sort(planList);
        PilotActivityPlan startNode = null;

        // Earlier rows of the same trip, possibly from previous activities, decide where this
        // activity's legs resume and whether a waiting row is still owed.
        List<PilotTripHistory> tripTxns = getPilotTripHistoryByTripId(pilotTrip.getId());
        List<PilotTripHistory> newTripTxns = new ArrayList<>();
        PilotTripHistory onTripTransaction = null;
        PilotTripHistory waitingTransaction = null;

        if (!CollectionUtils.isEmpty(tripTxns)) {
            // After sorting, later rows overwrite the two variables, so each ends up holding the
            // last on-trip row (driving or waiting role) and the last WAITING_AT_CWH row.
            Collections.sort(tripTxns);
            for (PilotTripHistory th : tripTxns) {
                if (th.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING ||
                        th.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_WAITING) {
                    onTripTransaction = th;

                } else if (th.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {
                    waitingTransaction = th;
                }
            }
        }

        if (onTripTransaction != null) {
            // Looks for the plan sitting at the node where the last on-trip row ended; both node
            // id and node type must match, and the first match wins.
            for (PilotActivityPlan plan : planList) {
                // Plan node where the last on-trip transaction ended
                if (startNode == null && onTripTransaction.getToLocationId().equals(plan.getNodeId()) &&
                        onTripTransaction.getToLocationType().equals(plan.getNodeType())) {
                    startNode = plan;
                    break;
                }
            }
            // Adds a waiting row only when the last on-trip row came from another activity, ended
            // at a client warehouse, and no waiting row already sits at that warehouse. Example:
            // an earlier activity ended at warehouse 34 and the last waiting row is at 12, so a
            // waiting row at 34 is added. It runs from the old row's end tracking node to the
            // first plan's tracking node and has a null activity id.
            if (!planList.get(0).getPilotActivityId().equals(onTripTransaction.getActivityId()) &&
                    onTripTransaction.getToLocationType() == NodeType.CLIENT_WAREHOUSE
                    && ((waitingTransaction == null) || !waitingTransaction.getToLocationId()
                    .equals(onTripTransaction.getToLocationId()))) {

                newTripTxns.add(addWaitingTransaction(activity.getPilotId(), null, activity.getPilotTripId(),
                        activity.getPilotDutyId(), activity.getVehicleNumber(),
                        onTripTransaction.getEndVehcileTrackingNodeId(),
                        planList.get(0).getVehicleNodeTrackingId(),
                        onTripTransaction.getToLocationId(), onTripTransaction.getToLocationType()));
            }
        }

        // The matched plan's node sequence is used as the index from which legs are built, so
        // plans before it produce no rows; without a match every plan is used.
        if (startNode != null) {
            addPilotTripTransaction(activity, newTripTxns, planList, startNode.getNodeSequence());
        } else {
            addPilotTripTransaction(activity, newTripTxns, planList, 0);
        }
        // The new rows are saved before the performance pass, which reloads the trip's rows
        // through the repository rather than using this list.
        save(newTripTxns);
        // A normal, non-backfill pass, so a detected refuel can stop credits, TAT and mileage from
        // being recalculated.
        populatePilotTripPerformance(pilotTrip, false);

        //assignPenalties
        assignTripPenalties(pilotTrip);

        return pilotTrip;
    }

    /**
     * Returns whatever saveAll returns, which for the repository's entities carries their assigned
     * ids.
     */
    @Override
    public List<PilotTripHistory> save(List<PilotTripHistory> histories) {
        return pilotTripHistoryRepository.saveAll(histories);
    }

    /**
     * Pilot ids are collected from the trip values without dedup, so a pilot with several trips in
     * the map gets the average recomputed once per trip.
     */
    private void updatePilotAvgMileage(Map<Long, PilotTrip> pilotTrips) {
        List<Long> pilotIds = pilotTrips.values().stream().map(PilotTrip::getPilotId)
                .collect(Collectors.toList());
        for (Long pilotId: pilotIds) {
            pilotAppUserPropertyService.setAverageMileage(pilotId);
        }
    }

    /**
     * Keeps one trip per duty, the first met in HashMap iteration order. It then loads active
     * penalties of those duties that have no trip yet, attaches each to that trip's id, and saves
     * all loaded penalties. Example: trips 7 and 8 both on duty 3 leave only one of them as the
     * target for duty 3's open penalties.
     */
    private void assignTripPenalties(Map<Long, PilotTrip> pilotTrips) {

        HashMap<Long, PilotTrip> pilotDutyMap = new HashMap<>();
        for (PilotTrip trip : pilotTrips.values()) {
            if (!pilotDutyMap.containsKey(trip.getPilotDutyId())) {
                pilotDutyMap.put(trip.getPilotDutyId(), trip);
            }
        }

        List<PilotPenalty> penalties = pilotPenaltyRepository.findByPilotDutyIdInAndPilotTripIdIsNullAndIsActiveIsTrue(
                new ArrayList<>(pilotDutyMap.keySet()));
        for (PilotPenalty penalty : penalties) {
            if (penalty.getPilotDutyId() != null && pilotDutyMap.containsKey(penalty.getPilotDutyId())
                    && pilotDutyMap.get(penalty.getPilotDutyId()) != null) {
                penalty.setPilotTripId(pilotDutyMap.get(penalty.getPilotDutyId()).getId());
            }
        }
        pilotPenaltyRepository.saveAll(penalties);
    }

    /**
     * Single-trip wrapper; a null trip attaches nothing.
     */
    private void assignTripPenalties(PilotTrip pilotTrip) {

        if (null != pilotTrip) {
            Map<Long, PilotTrip> pilotTrips = new HashMap<>();
            pilotTrips.put(pilotTrip.getId(), pilotTrip);
            assignTripPenalties(pilotTrips);
        }
    }

    /**
     * Bonus work only runs when the pilot pool cache returns the pilot. It creates or updates the
     * detention bonus and, if the trip's duty is already COMPLETED, fires the duty-end payout
     * event. Any exception is logged and swallowed, so a bonus failure does not abort the
     * performance update that calls this.
     */
    @Override
    public void calculateAndSaveBonusForTrip(PilotTrip pilotTrip) {

        PilotCacheObject pilot = pilotPoolCacheService.get(pilotTrip.getPilotId(), true);

        if (null != pilot) {
            try {
                detentionBonusService.createUpdateDetentionBonusForTrip(pilotTrip);
                PilotDuty duty = dutyService.findOne(pilotTrip.getPilotDutyId());
                if (null != duty && PilotDutyState.COMPLETED == duty.getDutyState()) {
                    payoutEventGenerator.onDutyEnd(pilotTrip.getPilotDutyId());
                }

            } catch (Exception e) {
                log.error("Exception encountered in createUpdateDetentionBonusForTrip on trip completion trigger", e);
            }
        }
    }

    /**
     * Loads every active row of the given trips and groups them by trip id. populatePilotTripTimes
     * then edits those rows in place, and calculate rolls them up per trip. Trips without rows get
     * null from calculate and are neither saved nor sent to bonus work. Rows are saved only after
     * calculate, because calculate also writes credit points and waiting-row distances onto them.
     */
    @Override
    public void populatePilotTripPerformance(Map<Long, PilotTrip> pilotTrips, boolean backFill) {
        List<PilotTripHistory> pilotTripTxns = pilotTripHistoryRepository.findByPilotTripIdInAndIsActiveIsTrue(
                new ArrayList<>(pilotTrips.keySet()));
        Map<Long, List<PilotTripHistory>> tripTxMap = pilotTripTxns.stream().collect(
                Collectors.groupingBy(PilotTripHistory::getPilotTripId));
        // Shared with populatePilotTripTimes, which adds a trip id when a driving leg shows fuel
        // rising; calculate then keeps the trip's earlier credits, TAT flags and mileage unless
        // backFill is set.
        Map<Long, Boolean> hasFilling = new HashMap<>();
        populatePilotTripTimes(pilotTrips, tripTxMap, hasFilling, backFill);
        List<PilotTrip> tripToSave = new ArrayList<>();
        for (PilotTrip trip : pilotTrips.values()) {
            List<PilotTripHistory> txns = tripTxMap.get(trip.getId());
            trip = calculate(trip, txns, backFill, hasFilling.containsKey(trip.getId()));
            if (trip != null) {
                tripToSave.add(trip);
                // Bonus calculation runs for each trip as soon as it is calculated, before the
                // trip save below.
                calculateAndSaveBonusForTrip(trip);
            }
        }
        log.info("Pilot trip history {}", pilotTripTxns);
        pilotTripHistoryRepository.saveAll(pilotTripTxns);
        pilotTripRepository.saveAll(tripToSave);
        updatePilotAvgMileage(pilotTrips);
    }

    /**
     * Wraps one trip in a single-entry map so the batch path does the work; backfill is passed
     * through unchanged.
     */
    @Override
    public void populatePilotTripPerformance(PilotTrip pilotTrip, boolean backfill) {
        log.info("start populating {}", pilotTrip.getId());
        if (null != pilotTrip) {
            Map<Long, PilotTrip> pilotTrips = new HashMap<>();
            pilotTrips.put(pilotTrip.getId(), pilotTrip);
            populatePilotTripPerformance(pilotTrips, backfill);
        }
        log.info("Done populating {}", pilotTrip.getId());
    }

    /**
     * Batch-loads everything the rows need once for all trips: tracking rows, duties, pilot app
     * actions and PSE logs. It then walks each trip's rows in repository order with a
     * previous/current/next window to set manual and actual times, estimated TAT, distances and
     * per-leg mileage. It also marks trips whose fuel rose during a driving leg in hasFilling.
     */
    private void populatePilotTripTimes(Map<Long, PilotTrip> pilotTrips,
            Map<Long, List<PilotTripHistory>> tripTxMap,
            Map<Long, Boolean> hasFilling, boolean backFill) {

        // Both tracking ids of every row are gathered so a single tracking call serves all trips.
        Set<Long> trackingIds = new HashSet<>();
        for (List<PilotTripHistory> pilotTripTxns : tripTxMap.values()) {
            if (CollectionUtils.isEmpty(pilotTripTxns)) {
                continue;
            }
            for (PilotTripHistory tx : pilotTripTxns) {
                if (tx.getStartVehcileTrackingNodeId() != null) {
                    trackingIds.add(tx.getStartVehcileTrackingNodeId());
                }
                if (tx.getEndVehcileTrackingNodeId() != null) {
                    trackingIds.add(tx.getEndVehcileTrackingNodeId());
                }
            }
        }

        List<VehicleNodeTrackingDto> vehicleTrackings = vehicleTrackingService.getVehicleTrackingInfo(
                new ArrayList<>(trackingIds));

        // Ids the tracking service does not return simply miss from this map, and
        // getNodeInOutTimes treats the resulting null as no GPS data.
        Map<Long, VehicleNodeTrackingDto> trackingDtoMap = new HashMap<>();
        for (VehicleNodeTrackingDto v : vehicleTrackings) {
            trackingDtoMap.put(v.getId(), v);
        }

        // Null activity ids, as on waiting rows bridging two activities, are dropped before
        // querying actions and logs.
        Set<Long> pilotActivityIds = tripTxMap.values().stream().flatMap(Collection::stream)
                .map(x -> x.getActivityId()).filter(x -> x != null)
                .collect(Collectors.toSet());

        Set<Long> dutyIds = tripTxMap.values().stream().flatMap(Collection::stream)
                .map(x -> x.getDutyId()).collect(Collectors.toSet());
        Map<Long, PilotDuty> dutyMap = dutyService.getPilotDutiesById(new ArrayList<>(dutyIds)).stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        // App actions are grouped by activity id plus node. Lookups in getPilotActionForNode build
        // fresh NodeDto keys, so a match depends on NodeDto's equals and hashCode.
        Map<Pair<Long, NodeDto>, List<PilotAction>> activityIdToActionsMap =
                pilotActionService
                        .findPilotAppUsagesForActivityIdInAndActionTypesIn(new ArrayList<>(pilotActivityIds),
                                Arrays.asList(PilotDutyActionType.ACTIVITY_START,
                                        PilotDutyActionType.ACTIVITY_END,
                                        PilotDutyActionType.ACTIVITY_PLAN_LEFT,
                                        PilotDutyActionType.ACTIVITY_PLAN_REACHED)).stream()
                        .collect(Collectors.groupingBy(x -> Pair.of(x.getPilotActivityId(),
                                new NodeDto(x.getNodeId(), x.getNodeType()))));

        // PSE start and end logs grouped per activity; below, the one with the lowest id of each
        // type is taken.
        Map<Long, List<PseActionLog>> activityIdToPseActionLogMap = pseActionLogRepository
                .findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(
                        pilotActivityIds, Arrays.asList(PseActionType.ACTIVITY_START, PseActionType.ACTIVITY_END))
                .stream()
                .collect(Collectors.groupingBy(x -> x.getPilotActivityId()));

        for (List<PilotTripHistory> pilotTripTxns : tripTxMap.values()) {
            if (CollectionUtils.isEmpty(pilotTripTxns)) {
                continue;
            }
            // The trip is found through the first row's trip id, which is the same for all rows of
            // the group.
            PilotTrip pilotTrip = pilotTrips.get(pilotTripTxns.get(0).getPilotTripId());
            String clientCode = null;
            // A trip without a vehicle type takes type and commodity nature from vehicle info at
            // the first row's start tracking node, and commodity nature defaults to TIME_SENSITIVE
            // when the info has none. clientCode is only set here, so trips that already had a
            // type send a null client code to the ETA lookup.
            if (pilotTrip.getVehicleType() == null) {
                VehicleInfoDTO vehicleInfo = vehicleTrackingService.getVehicleInfo(pilotTrip.getVehicleNumber(),
                        pilotTripTxns.get(0).getStartVehcileTrackingNodeId());
                if (null != vehicleInfo) {
                    pilotTrip.setVehicleType(vehicleInfo.getVehicleType());
                    clientCode = vehicleInfo.getClientCode();
                    if (vehicleInfo.getCommodityNature() == null) {
                        pilotTrip.setCommodityNature(CommodityNature.TIME_SENSITIVE);
                    } else {
                        pilotTrip.setCommodityNature(vehicleInfo.getCommodityNature());
                    }
                }

            }

            // Rows are walked in the order the repository returned them, and previousTx/nextTx are
            // null at the two ends of the list.
            PilotTripHistory previousTx = null, tx = null, nextTx = null;
            for (int i = 0; i < pilotTripTxns.size(); i++) {
                tx = pilotTripTxns.get(i);
                previousTx = i == 0 ? null : pilotTripTxns.get(i - 1);
                nextTx = i == pilotTripTxns.size() - 1 ? null : pilotTripTxns.get(i + 1);
                PilotAction leftNodePlan = null;
                PilotAction reachedNodePlan = null;
                PseActionLog pseActionLogStart = null;
                PseActionLog pseActionLogEnd = null;
                // A leg row uses its own activity: the left action at its from-node, the reached
                // action at its to-node, and the earliest-id PSE start and end logs.
                if (!tx.getTransactionType().equals(PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH)) {
                    leftNodePlan = getPilotActionForNode(true, activityIdToActionsMap, tx);
                    reachedNodePlan = getPilotActionForNode(false, activityIdToActionsMap, tx);
                    pseActionLogStart = activityIdToPseActionLogMap.containsKey(tx.getActivityId())
                            ? activityIdToPseActionLogMap.get(tx.getActivityId()).stream()
                            .filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_START))
                            .sorted(Comparator.comparing(x -> x.getId()))
                            .findFirst().orElse(null) :
                            null;
                    pseActionLogEnd = activityIdToPseActionLogMap.containsKey(tx.getActivityId())
                            ? activityIdToPseActionLogMap.get(tx.getActivityId()).stream()
                            .filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_END))
                            .sorted(Comparator.comparing(x -> x.getId()))
                            .findFirst().orElse(null) :
                            null;
                } else {
                    // A waiting row has no actions of its own, so it takes the arrival (reached
                    // action) from the row before it and the departure (left action) from the row
                    // after it. PSE logs are only borrowed when those neighbours belong to
                    // different activities, that is when the wait sits between two activities.
                    if (previousTx != null) {
                        reachedNodePlan = getPilotActionForNode(false, activityIdToActionsMap, previousTx);
                        if (nextTx != null && !previousTx.getActivityId().equals(nextTx.getActivityId())) {
                            pseActionLogEnd = activityIdToPseActionLogMap.containsKey(previousTx.getActivityId())
                                    ? activityIdToPseActionLogMap.get(previousTx.getActivityId()).stream()
                                    .filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_END))
                                    .sorted(Comparator.comparing(x -> x.getId()))
                                    .findFirst().orElse(null) :
                                    null;
                        }
                    }

                    if (nextTx != null) {
                        leftNodePlan = getPilotActionForNode(true, activityIdToActionsMap, nextTx);
                        if (previousTx != null && !previousTx.getActivityId().equals(nextTx.getActivityId())) {
                            pseActionLogStart = activityIdToPseActionLogMap.containsKey(nextTx.getActivityId())
                                    ? activityIdToPseActionLogMap.get(nextTx.getActivityId()).stream()
                                    .filter(x -> x.getActionType().equals(PseActionType.ACTIVITY_START))
                                    .sorted(Comparator.comparing(x -> x.getId()))
                                    .findFirst().orElse(null) :
                                    null;
                        }
                    }
                }

                // Resolves the row's times with GPS first, then pilot app, then PSE, using the
                // tracking rows at its two ends.
                NodeInOutInfoDto nodeInOutInfoDto = getNodeInOutTimes(
                        trackingDtoMap.get(tx.getStartVehcileTrackingNodeId()),
                        trackingDtoMap.get(tx.getEndVehcileTrackingNodeId()),
                        tx.getTransactionType(),
                        leftNodePlan,
                        reachedNodePlan,
                        pseActionLogStart,
                        pseActionLogEnd);
                tx.setManualStartTime(nodeInOutInfoDto.getManualStartTime());
                tx.setManualEndTime(nodeInOutInfoDto.getManualEndTime());
                tx.setActualStartTime(nodeInOutInfoDto.getActualStartTime());
                tx.setActualStartTimeSource(nodeInOutInfoDto.getActualStartTimeSource());
                tx.setActualEndTime(nodeInOutInfoDto.getActualEndTime());
                tx.setActualEndTimeSource(nodeInOutInfoDto.getActualEndTimeSource());
                // Gaps are closed in order: a missing start takes the previous row's end, and a
                // missing end takes the row's own start. Example: a row with no data at all
                // following a row that ended at 10:40 gets start and end 10:40, a zero-length leg.
                if (previousTx != null && tx.getActualStartTime() == null) {
                    tx.setActualStartTime(previousTx.getActualEndTime());
                    tx.setActualStartTimeSource(previousTx.getActualEndTimeSource());
                }
                if (tx.getActualEndTime() == null) {
                    tx.setActualEndTime(tx.getActualStartTime());
                    tx.setActualEndTimeSource(tx.getActualStartTimeSource());
                }

                // Manual times are chained the same way, independently of the actual times.
                if (previousTx != null && tx.getManualStartTime() == null) {
                    tx.setManualStartTime(previousTx.getManualEndTime());
                }
                if (tx.getManualEndTime() == null) {
                    tx.setManualEndTime(tx.getManualStartTime());
                }

                // Only driving legs with both node ids get an estimate, departing at the row's
                // actual start. The stored value adds the median TAT service's allowance for that
                // estimate: an estimate of 3,600,000 ms with a 600,000 ms allowance stores
                // 4,200,000.
                if (tx.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING &&
                        tx.getFromLocationId() != null && tx.getToLocationId() != null) {
                    Long estimatedTat = getEstimatedTat(tx.getPilotTripId(),
                            new NodeDto(tx.getFromLocationId(), tx.getFromLocationType()),
                            new NodeDto(tx.getToLocationId(), tx.getToLocationType()),
                            pilotTrip.getVehicleNumber(),
                            pilotTrip.getVehicleType(),
                            clientCode,
                            tx.getActualStartTime());

                    if (estimatedTat != null) {
                        Long allowedUns = medianTatService.getUnsInMillis(estimatedTat);
                        tx.setEstimatedTat(estimatedTat + allowedUns);
                    }
                }

                // Every row except WAITING_AT_CWH gets historical distance in distance and GPS
                // distance in gpsDistance for its actual time window.
                if (tx.getTransactionType() != PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {
                    DistanceCoveredDto distanceCoveredDto =
                            distanceCoveredApiService
                                    .getDistanceCoveredData(tx.getVehicleNumber(), tx.getFromLocationType(),
                                            tx.getFromLocationId(), tx.getToLocationType(), tx.getToLocationId(),
                                            tx.getPilotId(), tx.getActualStartTime(), tx.getActualEndTime());
                    tx.setDistance(distanceCoveredDto.getHistoricalDistance());

                    tx.setGpsDistance(distanceCoveredDto.getGpsDistance());

                    // Per-leg mileage needs a driving row with a vehicle and both actual times.
                    if (tx.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING &&
                            tx.getVehicleNumber() != null && tx.getActualStartTime() != null &&
                            tx.getActualEndTime() != null) {
                        // Once a trip is marked as filling, its later legs skip the mileage call
                        // unless this is a backfill.
                        if ((backFill || !hasFilling.containsKey(tx.getPilotTripId()))) {
                            VehicleMileageDto mileageDto = sourceMileageApiService.getSourceVehicleMileage(
                                    tx.getVehicleNumber(), tx.getActualStartTime(), tx.getActualEndTime());
                            // More fuel at the end of a leg than at its start counts as a refuel,
                            // outside backfill only. Example: start fuel 40 and end fuel 90 mark
                            // the trip and add FUEL_TIME_BUFFER to the leg's estimate, and then
                            // the check below skips this leg's mileage.
                            if (!backFill && mileageDto != null && mileageDto.getStartFuel() != null &&
                                    mileageDto.getEndFuel() != null &&
                                    mileageDto.getStartFuel() < mileageDto.getEndFuel()) {
                                hasFilling.put(tx.getPilotTripId(), Boolean.TRUE);
                                tx.setEstimatedTat(tx.getEstimatedTat() == null ? null :
                                        tx.getEstimatedTat() + PilotAppConstants.FUEL_TIME_BUFFER);
                            }

                            // actualMileage keeps the unrounded source value. mileage holds the
                            // two-decimal value only when it falls within the vehicle type's
                            // allowed range and is null otherwise.
                            if ((backFill || !hasFilling.containsKey(tx.getPilotTripId()))
                                    && mileageDto != null && mileageDto.getFuelConsumed() != null) {
                                double mileage = mileageDto.getMileage();
                                mileage = MathUtil.getTwoDecimalRoundOffValue(mileage);
                                tx.setActualMileage(mileageDto.getMileage());
                                tx.setActualDistance(mileageDto.getActualDistanceCovered());
                                if (checkMileageValueAccuracy(mileage, tx.getVehicleNumber())) {
                                    tx.setMileage(mileage);
                                } else {
                                    tx.setMileage(null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the lookup key from the row's activity and its from-node for a left action or its
     * to-node for a reached action. A key with no entry yields a null list and so a null action.
     */
    private PilotAction getPilotActionForNode(boolean hasLeftNode,
            Map<Pair<Long, NodeDto>, List<PilotAction>> actionMap, PilotTripHistory tx) {
        Pair<Long, NodeDto> key;
        if (hasLeftNode) {
            key = Pair.of(tx.getActivityId(), new NodeDto(tx.getFromLocationId(), tx.getFromLocationType()));
        } else {
            key = Pair.of(tx.getActivityId(), new NodeDto(tx.getToLocationId(), tx.getToLocationType()));
        }
        return getPilotActionForNode(hasLeftNode, actionMap.get(key));
    }

    /**
     * A left lookup accepts ACTIVITY_START or ACTIVITY_PLAN_LEFT, and a reached lookup accepts
     * ACTIVITY_END or ACTIVITY_PLAN_REACHED. The first match in list order wins, and a null or
     * empty list gives null.
     */
    @Override
    public PilotAction getPilotActionForNode(boolean hasLeftNode, List<PilotAction> pilotActions) {
        PilotAction result = null;
        List<PilotDutyActionType> actionTypes;
        if (hasLeftNode) {
            actionTypes = Arrays.asList(PilotDutyActionType.ACTIVITY_START,
                    PilotDutyActionType.ACTIVITY_PLAN_LEFT);
        } else {
            actionTypes = Arrays.asList(PilotDutyActionType.ACTIVITY_END,
                    PilotDutyActionType.ACTIVITY_PLAN_REACHED);
        }
        if (!CollectionUtils.isEmpty(pilotActions)) {
            result = pilotActions.stream().filter(x -> actionTypes.contains(x.getActionType())).findFirst()
                    .orElse(null);
        }
        return result;
    }

    /**
     * Resolves a row's start and end times with the vehicle GPS first, then the pilot app action,
     * then the PSE log. A leg starts at GPS out of its start node and ends at GPS in of its end
     * node; a WAITING_AT_CWH row reverses this to measure time spent at the node. Manual times
     * come from app or PSE and fall back to GPS, and the source fields record which one produced
     * each actual time.
     */
    @Override
    public NodeInOutInfoDto getNodeInOutTimes(VehicleNodeTrackingDto startNode,
            VehicleNodeTrackingDto endNode,
            PilotTripHistory.PilotDutyTransactionType transactionType,
            PilotAction leftNodePlan,
            PilotAction reachedNodePlan,
            PseActionLog pseStartAction,
            PseActionLog pseEndAction) {

        DateTime vehicleStart = null,
                vehicleEnd = null,
                actualStart = null,
                actualEnd = null,
                manualStart = null,
                manualEnd = null,
                pilotStart = null,
                pilotEnd = null,
                pseStart = null,
                pseEnd = null;

        HistoryTriggerSource actualStartType = null, actualEndType = null;

        // For a waiting row the start is the vehicle's arrival (GPS in) at the node; for a leg it
        // is the departure (GPS out).
        if (startNode != null) {
            if (transactionType == PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {
                vehicleStart = startNode.getGpsInTimestamp();
                actualStart = startNode.getGpsInTimestamp();
                actualStartType = (actualStart != null ? HistoryTriggerSource.VEHICLE : null);
            } else {
                vehicleStart = startNode.getGpsOutTimestamp();
                actualStart = startNode.getGpsOutTimestamp();
                actualStartType = (actualStart != null ? HistoryTriggerSource.VEHICLE : null);
            }
        }
        // A leg starts manually when the pilot left or the PSE start was logged; a wait starts
        // when the pilot reached the node or the PSE end of the previous activity was logged.
        if (transactionType != PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {
            if (leftNodePlan != null) {
                manualStart = leftNodePlan.getTimestamp();
                pilotStart = leftNodePlan.getTimestamp();
                actualStartType = HistoryTriggerSource.PILOT_APP;
            } else if (pseStartAction != null) {
                manualStart = pseStartAction.getTimestamp();
                pseStart = pseStartAction.getTimestamp();
                actualStartType = HistoryTriggerSource.PSE;
            }
        } else if (reachedNodePlan != null) {
            manualStart = reachedNodePlan.getTimestamp();
            pilotStart = reachedNodePlan.getTimestamp();
            actualStartType = HistoryTriggerSource.PILOT_APP;
        } else if (pseEndAction != null) {
            manualStart = pseEndAction.getTimestamp();
            pseStart = pseEndAction.getTimestamp();
            actualStartType = HistoryTriggerSource.PSE;
        }

        // GPS overrides any manual source. Example: GPS out at 10:05 and app left at 10:00 give
        // actualStart 10:05 from VEHICLE and manualStart 10:00.
        if (vehicleStart != null) {
            actualStart = vehicleStart;
            actualStartType = HistoryTriggerSource.VEHICLE;
        } else if (manualStart != null) {
            actualStart = manualStart;
        }

        // Without any manual record the manual start mirrors GPS, so the manual timeline stays
        // filled where GPS exists.
        if (manualStart == null && vehicleStart != null) {
            manualStart = vehicleStart;
        }

        // End times mirror the start rules: a leg ends on GPS in at its end node, a wait ends on
        // GPS out.
        if (endNode != null) {
            if (transactionType == PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {
                vehicleEnd = endNode.getGpsOutTimestamp();
                actualEnd = endNode.getGpsOutTimestamp();
                actualEndType = (actualEnd != null ? HistoryTriggerSource.VEHICLE : null);
            } else {
                vehicleEnd = endNode.getGpsInTimestamp();
                actualEnd = endNode.getGpsInTimestamp();
                actualEndType = (actualEnd != null ? HistoryTriggerSource.VEHICLE : null);
            }
        }
        // A leg ends manually on the reached action or PSE end; a wait ends on the left action or
        // PSE start of the next activity.
        if (transactionType != PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {
            if (reachedNodePlan != null) {
                manualEnd = reachedNodePlan.getTimestamp();
                pilotEnd = reachedNodePlan.getTimestamp();
                actualEndType = HistoryTriggerSource.PILOT_APP;
            } else if (pseEndAction != null) {
                manualEnd = pseEndAction.getTimestamp();
                pseEnd = pseEndAction.getTimestamp();
                actualEndType = HistoryTriggerSource.PSE;
            }
        } else if (leftNodePlan != null) {
            manualEnd = leftNodePlan.getTimestamp();
            pilotEnd = leftNodePlan.getTimestamp();
            actualEndType = HistoryTriggerSource.PILOT_APP;
        } else if (pseStartAction != null) {
            manualEnd = pseStartAction.getTimestamp();
            pseEnd = pseStartAction.getTimestamp();
            actualEndType = HistoryTriggerSource.PSE;
        }
        if (vehicleEnd != null) {
            actualEnd = vehicleEnd;
            actualEndType = HistoryTriggerSource.VEHICLE;
        } else if (manualEnd != null) {
            actualEnd = manualEnd;
        }
        if (manualEnd == null && vehicleEnd != null) {
            manualEnd = vehicleEnd;
        }

        // The raw pilot and PSE times are returned apart from the resolved times; each is null
        // unless that source supplied the matching manual time.
        return NodeInOutInfoDto.builder()
                .manualEndTime(manualEnd)
                .manualStartTime(manualStart)
                .actualStartTime(actualStart)
                .actualEndTime(actualEnd)
                .actualStartTimeSource(actualStartType)
                .actualEndTimeSource(actualEndType)
                .pilotStartTime(pilotStart)
                .pilotEndTime(pilotEnd)
                .pseStartTime(pseStart)
                .pseEndTime(pseEnd)
                .build();
    }

    @Override
    public Integer getCountOfTotalPointsInPilotTrips(List<Long> pilotTripIds) {
        // Delegates the points count for the given trips to the repository query.
        return pilotTripHistoryRepository.countTotalPointsInPilotTrips(pilotTripIds);
    }

    @Override
    public List<PilotTripHistory> getByPilotTripIdInAndAndTransactionTypeIn(List<Long> pilotTripIds,
            List<PilotTripHistory.PilotDutyTransactionType> pilotDutyTransactionTypes) {

        return pilotTripHistoryRepository.findByPilotTripIdInAndTransactionTypeInAndIsActiveIsTrue(pilotTripIds,
                pilotDutyTransactionTypes);
    }

    /**
     * Sums the distance field of active ON_TRIP_DRIVING rows per activity. Rows without distance
     * are ignored, and activities with no such rows are missing from the map rather than mapped to
     * zero.
     */
    @Override
    public Map<Long, Double> getActivityIdToActualDistanceMap(List<Long> activityIds) {
        List<PilotTripHistory> data = pilotTripHistoryRepository.findByActivityIdInAndTransactionTypeInAndIsActiveIsTrue(
                activityIds, Collections.singletonList(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING));
        return data.stream()
                .filter(h -> null != h.getDistance())
                .collect(Collectors.groupingBy(PilotTripHistory::getActivityId,
                        Collectors.summingDouble(PilotTripHistory::getDistance)));
    }

    /**
     * Same sum as above but also counts ON_TRIP_WAITING rows. Example: driving rows of 12.5 and
     * 7.5 plus a waiting-role row of 4.0 give 24.0 here and 20.0 in the driving-only map.
     */
    @Override
    public Map<Long, Double> getActivityIdToDistanceMap(List<Long> activityIds) {
        List<PilotTripHistory> data = pilotTripHistoryRepository.findByActivityIdInAndTransactionTypeInAndIsActiveIsTrue(
                activityIds, Arrays.asList(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING,
                        PilotTripHistory.PilotDutyTransactionType.ON_TRIP_WAITING));
        return data.stream()
                .filter(h -> null != h.getDistance())
                .collect(Collectors.groupingBy(PilotTripHistory::getActivityId,
                        Collectors.summingDouble(PilotTripHistory::getDistance)));
    }

    /**
     * True only when an active vehicle with that number exists, its type has dependent properties,
     * and the mileage lies inclusively between that type's min and max. Example: with a range of
     * 3.0 to 6.0, a mileage of 4.25 passes and 7.1 fails. Every failure case gives false.
     */
    private Boolean checkMileageValueAccuracy(double mileage, String vehicleNumber) {
        Vehicle vehicle = vehicleService.getByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
        Boolean mileageAccuracy = Boolean.FALSE;

        Map<String, VehicleTypeDependentPropertiesV1Dto> vehicleTypeToDependentPropsMap =
                vehicleTypeService.getVehicleTypeToDependentPropsMap();
        if (null != vehicle &&
                vehicleTypeToDependentPropsMap.containsKey(vehicle.getVehicleType()) &&
                vehicleTypeToDependentPropsMap.get(vehicle.getVehicleType()).getMinMileage() <= mileage &&
                vehicleTypeToDependentPropsMap.get(vehicle.getVehicleType()).getMaxMileage() >= mileage) {
            mileageAccuracy = Boolean.TRUE;
        }
        if (null != vehicle) {
            log.info("Mileage acc {} {} {} {} {} {}", mileage, mileageAccuracy, vehicleNumber, vehicle.getVehicleType(),
                    vehicleTypeToDependentPropsMap.containsKey(vehicle.getVehicleType()) ?
                            vehicleTypeToDependentPropsMap.get(vehicle.getVehicleType()).getMinMileage() : "",
                    vehicleTypeToDependentPropsMap.containsKey(vehicle.getVehicleType()) ?
                            vehicleTypeToDependentPropsMap.get(vehicle.getVehicleType()).getMaxMileage() : "");
        }
        return mileageAccuracy;
    }

    /**
     * Returns null for a trip without rows, so the caller skips saving it. Credits and points are
     * recomputed unless a refuel was seen outside backfill. The first row sets the trip's start
     * times and the last row its completion times. Non-waiting rows add to trip distance, and
     * driving rows add actual distance, estimated TAT and actual duration. The trip-level mileage,
     * flags and incentive points are then derived from these totals.
     */
    private PilotTrip calculate(PilotTrip trip, List<PilotTripHistory> txns, boolean backfill, boolean hasFilling) {
        if (CollectionUtils.isEmpty(txns)) {
            return null;
        }
        if (backfill || !hasFilling) {
            populatePilotTripCredits(txns);
        }

        Double distance = 0.0;
        Double tripDistance = 0.0;
        Double actualDistance = 0.0;
        Double mileage = 0.0;
        Long totalEstimatedTat = 0L;
        Long totalActualTat = 0L;
        int i = 0, totalBasePoints = 0;
        boolean hasDrivingActivity = false;
        for (PilotTripHistory txn : txns) {
            if (i == 0) {
                if (txn.getActualStartTime() != null) {
                    trip.setActualStartTime(txn.getActualStartTime());
                }
                if (txn.getManualStartTime() != null) {
                    trip.setManualStartTime(txn.getManualStartTime());
                }
            }
            if (i == txns.size() - 1) {
                if (txn.getActualEndTime() != null) {
                    trip.setActualCompletionTime(txn.getActualEndTime());
                }
                if (txn.getManualEndTime() != null) {
                    trip.setManualCompletionTime(txn.getManualEndTime());
                }
            }
            // tripDistance counts every row except WAITING_AT_CWH, so legs driven in a waiting
            // role add to it as well.
            if (txn.getTransactionType() != PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {

                if (txn.getDistance() != null) {
                    tripDistance = tripDistance + txn.getDistance();
                }
                if (txn.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING) {
                    if (txn.getDistance() != null) {
                        distance = distance + txn.getDistance();
                    }
                    if (txn.getActualDistance() != null) {
                        actualDistance = actualDistance + txn.getActualDistance();
                    }
                    // Positive estimates are summed, while missing or non-positive ones add 0. A
                    // leg's actual duration only counts when both of its times are present.
                    if (backfill || !hasFilling) {
                        totalEstimatedTat += (txn.getEstimatedTat() != null && txn.getEstimatedTat() > 0 ?
                                txn.getEstimatedTat() : 0);
                        if (txn.getActualStartTime() != null && txn.getActualEndTime() != null) {
                            totalActualTat = totalActualTat +
                                    (txn.getActualEndTime().getMillis() - txn.getActualStartTime().getMillis());
                        }
                    }
                    hasDrivingActivity = true;
                }
            }
            // Net base points are credits minus debits of every row, waiting rows included, whose
            // credits come from their virtual distance.
            totalBasePoints = totalBasePoints + txn.getCreditPoints() - txn.getDebitPoints();
            i++;
        }

        // Trip-level mileage spans the trip's whole actual window. The source response is logged
        // for any trip with driving, even when it is null or is not applied because of a refuel.
        if (hasDrivingActivity) {
            VehicleMileageDto mileageDto = sourceMileageApiService.getSourceVehicleMileage(
                    trip.getVehicleNumber(), trip.getActualStartTime(), trip.getActualCompletionTime());
            if ((backfill || !hasFilling) && mileageDto != null && mileageDto.getFuelConsumed() != null) {
                mileage = mileageDto.getMileage();
                mileage = MathUtil.getTwoDecimalRoundOffValue(mileage);
                trip.setActualMileage(mileage);
                if (!checkMileageValueAccuracy(mileage, trip.getVehicleNumber())) {
                    mileage = null;
                }
            }
            mileageServiceLogRepository.save(new MileageServiceLog(trip.getId(), mileageDto, backfill));
        }
        // With real distance driven but no usable mileage, the pilot's average mileage for this
        // vehicle type, commodity and start/end nodes is used. Example: source mileage outside the
        // vehicle range becomes null and is replaced here, and the initial 0.0 is replaced the
        // same way when no source mileage arrived.
        if (actualDistance > 0 && (mileage == null || mileage == 0)) {
            mileage = pilotMileageDataService
                    .getPilotAvgMileage(trip.getPilotId(), trip.getVehicleType(), trip.getCommodityNature(),
                            trip.getStartNodeType(), trip.getStartNodeId(), trip.getEndNodeType(), trip.getEndNodeId());
        }

        // Trip distance is always updated, even for a refuelled trip whose other figures are kept.
        trip.setDistance(tripDistance);

        log.info("Backfill : {}, Has filling {}", backfill, hasFilling);

        if (backfill || !hasFilling) {
            log.info("Updating mileage {}", mileage);
            trip.setMileage(mileage);
            // Mileage is rated against node-adjacency data; a rating of 2.5 or more marks mileage
            // performance good.
            if (trip.getVehicleType() != null && hasDrivingActivity) {
                Double mileageRating = nodeAdjacencyMileageDataService.getMileageRating(trip.getVehicleType(),
                        trip.getCommodityNature(),
                        trip.getStartNodeType(),
                        trip.getStartNodeId(),
                        trip.getEndNodeType(),
                        trip.getEndNodeId(),
                        mileage);

                trip.setMileageRating(mileageRating);
                if (mileageRating >= 2.5) {
                    log.info("Mileage performance set true");
                    trip.setMileagePerformanceGood(Boolean.TRUE);
                } else {
                    log.info("Mileage performance set false");
                    trip.setMileagePerformanceGood(Boolean.FALSE);
                }
            }

            if (hasDrivingActivity) {
                log.info("totalActualTat {} totalEstimatedTat {}", totalActualTat, totalEstimatedTat);
                // Time performance is good only when total actual driving time is strictly below
                // the summed estimates. Example: 5,400,000 ms against 6,000,000 ms is good. With
                // no estimates the total is 0, and no duration beats that.
                if (totalActualTat < totalEstimatedTat) {
                    log.info("Tat performance set true");
                    trip.setTimePerformanceGood(Boolean.TRUE);
                } else {
                    log.info("Tat performance set false");
                    trip.setTimePerformanceGood(Boolean.FALSE);
                }
            }

            int incentivePoints = 0;
            // Both flags are read from the trip, so a flag kept from an earlier calculation counts
            // when this run did not set it. Points are left unchanged unless both flags are known.
            if (trip.getMileagePerformanceGood() != null && trip.getTimePerformanceGood() != null) {

                // Incentive is a share of base points truncated to int: all of it when both flags
                // are good and a fifth when both are bad. A mixed result gives 60% or 40%, and
                // product-sensitive goods weight mileage higher. Example: 123 base points with
                // good mileage and poor time on a time-sensitive trip give (int) 49.2 = 49.
                if (trip.getMileagePerformanceGood() == Boolean.TRUE && trip.getTimePerformanceGood() == Boolean.TRUE) {
                    incentivePoints = totalBasePoints;
                } else if (trip.getMileagePerformanceGood() == Boolean.TRUE &&
                        trip.getTimePerformanceGood() == Boolean.FALSE) {

                    if (trip.getCommodityNature() == CommodityNature.PRODUCT_SENSITIVE) {
                        incentivePoints = (int) (totalBasePoints * 0.6);
                    } else {
                        incentivePoints = (int) (totalBasePoints * 0.4);
                    }
                } else if (trip.getMileagePerformanceGood() == Boolean.FALSE &&
                        trip.getTimePerformanceGood() == Boolean.TRUE) {

                    if (trip.getCommodityNature() == CommodityNature.PRODUCT_SENSITIVE) {
                        incentivePoints = (int) (totalBasePoints * 0.4);
                    } else {
                        incentivePoints = (int) (totalBasePoints * 0.6);
                    }
                } else {
                    incentivePoints = (int) (totalBasePoints * 0.2);
                }
                trip.setCalculationComplete(Boolean.TRUE);
                trip.setIncentivePoints(incentivePoints);
            }
            // A trip with no driving leg is marked complete without incentive points.
            if (!hasDrivingActivity) {
                trip.setCalculationComplete(Boolean.TRUE);
            }
        }
        return trip;
    }

    /**
     * Turns row durations into credit points. Consecutive driving rows of the same activity
     * accumulate their durations in previousDt, and a driving row of another activity restarts the
     * sum. A WAITING_AT_CWH row feeds its waiting time and the accumulated driving time into
     * PointsAlgorithm, stores the result as its distance, and clears the driving sum. Rows missing
     * either actual time skip this timing step but still get credits from any distance they
     * already have.
     */
    private void populatePilotTripCredits(List<PilotTripHistory> tripTx) {
        if (CollectionUtils.isEmpty(tripTx)) {
            return;
        }
        Long previousActivityId = null;
        Long previousDt = 0L;
        Long waitingTime = null;
        List<PointsCoefficient> alpha = PointsCoefficient.getAlphas();
        List<PointsCoefficient> beta = PointsCoefficient.getBetas();
        for (PilotTripHistory tx : tripTx) {
            if (tx.getActualStartTime() != null && tx.getActualEndTime() != null) {
                if (tx.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING) {
                    if (previousActivityId != null && tx.getActivityId() != null &&
                            previousActivityId.equals(tx.getActivityId())) {
                        previousDt += (tx.getActualEndTime().getMillis() - tx.getActualStartTime().getMillis());
                    } else {
                        previousDt = tx.getActualEndTime().getMillis() - tx.getActualStartTime().getMillis();
                    }
                    previousActivityId = tx.getActivityId();

                } else if ((tx.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH)) {
                    waitingTime = tx.getActualEndTime().getMillis() - tx.getActualStartTime().getMillis();
                    Double virtualkm = PointsAlgorithm.calculatePoints(waitingTime, previousDt, alpha, beta, tx.getId());
                    log.info("[DUTY POINTS] After calculation tx {}, distance{}", tx, virtualkm);
                    tx.setDistance(virtualkm);
                    previousDt = 0L;
                }
            }

            // Only driving and WAITING_AT_CWH rows earn credits, worth ten times their distance
            // truncated, so 12.37 gives 123. Other rows and missing or non-positive distances are
            // set to 0.
            int creditPoints = 0;
            if (tx.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING
                    || tx.getTransactionType() == PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH) {

                creditPoints = (tx.getDistance() != null && tx.getDistance() > 0 ?
                        (new Double(tx.getDistance() * 10)).intValue() : 0);
            }
            tx.setCreditPoints(creditPoints);
        }
    }

    /**
     * i is the plan where the current leg starts and j is the candidate end plan. A skipped
     * candidate advances only j, so the origin stays put. Example with plans A, F (fuel pump), B,
     * C (client warehouse), D from index 0: F is skipped, then the legs A→B, B→C plus a wait at C,
     * and C→D are added. No wait is added at the final plan.
     */
    private void addPilotTripTransaction(PilotActivity pa, List<PilotTripHistory> newTransactions,
            List<PilotActivityPlan> planList,
            int startNode) {
        int i = 0;
        int j = i + 1;
        for (PilotActivityPlan plan : planList) {
            if (i >= startNode) {
                if ((j < planList.size())) {
                    // A fuel pump stop, or a repeat of the same node id and type as the plan
                    // before it, never ends a leg.
                    if (planList.get(j).getNodeType() == NodeType.FUEL_PUMP ||
                            planList.get(j).getNodeId().equals(planList.get(j - 1).getNodeId())
                                    && planList.get(j).getNodeType() == planList.get(j - 1).getNodeType()) {
                        j++;
                        continue;
                    }
                    // With a vehicle assigned, a stop lacking a tracking id is skipped unless it
                    // is the last plan, so the final leg is still recorded.
                    if ((planList.get(j).getVehicleNodeTrackingId() == null
                            && pa.getVehicleNumber() != null
                            && planList.size() != j + 1)) {
                        j++;
                        continue;
                    }
                    newTransactions.add(addOnTripTransaction(pa.getPilotId(), pa.getId(), pa.getPilotTripId(),
                            pa.getPilotDutyId(), pa.getVehicleNumber(),
                            planList.get(i).getVehicleNodeTrackingId(),
                            planList.get(j).getVehicleNodeTrackingId(), planList.get(i).getNodeId(),
                            planList.get(i).getNodeType(), planList.get(j).getNodeId(), planList.get(j).getNodeType(),
                            planList.get(i).getPilotRole()));

                    // Reaching a client warehouse that is not the final plan adds a waiting row
                    // whose start and end both point at that plan's tracking node; the GPS in and
                    // out of that one node then bound the wait.
                    if ((planList.size() != j + 1) && planList.get(j).getNodeType() == NodeType.CLIENT_WAREHOUSE) {
                        newTransactions.add(addWaitingTransaction(pa.getPilotId(),
                                (planList.size() == j + 1) ? null : pa.getId(),
                                pa.getPilotTripId(),
                                pa.getPilotDutyId(),
                                pa.getVehicleNumber(),
                                planList.get(j).getVehicleNodeTrackingId(),
                                planList.get(j).getVehicleNodeTrackingId(),
                                planList.get(j).getNodeId(),
                                planList.get(j).getNodeType()));
                    }
                }
            }
            // The next leg starts where the last recorded leg ended.
            i = j;
            j++;
        }
    }

    /**
     * A plan role of PRIMARY or DOUBLE_DRIVER makes the leg ON_TRIP_DRIVING; any other role,
     * including null, makes it ON_TRIP_WAITING.
     */
    private PilotTripHistory addOnTripTransaction(Long pilotId, Long activityId, Long pilotTripId,
            Long dutyId, String vehicleNumber,
            Long startVehicleTrackingId, Long endVehicleTrackingId,
            Long fromNodeId, NodeType fromNodeType, Long toNodeId, NodeType toNodeType,
            PilotRole pilotRole) {
        PilotTripHistory rTxn = new PilotTripHistory();
        rTxn.setPilotId(pilotId);
        rTxn.setActivityId(activityId);
        rTxn.setPilotTripId(pilotTripId);
        rTxn.setDutyId(dutyId);
        rTxn.setVehicleNumber(vehicleNumber);
        rTxn.setStartVehcileTrackingNodeId(startVehicleTrackingId);
        rTxn.setEndVehcileTrackingNodeId(endVehicleTrackingId);
        rTxn.setFromLocationId(fromNodeId);
        rTxn.setFromLocationType(fromNodeType);
        rTxn.setToLocationId(toNodeId);
        rTxn.setToLocationType(toNodeType);
        if (pilotRole != PilotRole.PRIMARY && pilotRole != PilotRole.DOUBLE_DRIVER) {
            rTxn.setTransactionType(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_WAITING);
        } else {
            rTxn.setTransactionType(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING);
        }
        return rTxn;
    }

    /**
     * A waiting row starts and ends at the same node. The caller passes its own tracking ids and
     * activity id, which is null for a wait bridging two activities.
     */
    private PilotTripHistory addWaitingTransaction(Long pilotId, Long activityId, Long pilotTripId, Long dutyId,
            String vehicleNumber,
            Long startVehicleTrackingId, Long endVehicleTrackingId,
            Long nodeId, NodeType nodeType) {
        PilotTripHistory wTxn = new PilotTripHistory();
        wTxn.setPilotId(pilotId);
        wTxn.setActivityId(activityId);
        wTxn.setPilotTripId(pilotTripId);
        wTxn.setDutyId(dutyId);
        wTxn.setVehicleNumber(vehicleNumber);
        wTxn.setStartVehcileTrackingNodeId(startVehicleTrackingId);
        wTxn.setEndVehcileTrackingNodeId(endVehicleTrackingId);
        wTxn.setFromLocationId(nodeId);
        wTxn.setFromLocationType(nodeType);
        wTxn.setToLocationId(nodeId);
        wTxn.setToLocationType(nodeType);
        wTxn.setTransactionType(PilotTripHistory.PilotDutyTransactionType.WAITING_AT_CWH);
        return wTxn;
    }

    /**
     * An activity that is already linked simply loads its trip, and the end fields are left as
     * they are. Otherwise the newest active trip of the same pilot, duty and vehicle is continued
     * when it has no end yet, or ends at the activity's start node and that end is not a PITSTOP.
     * If none qualifies a new trip is built, and in both cases the end node and completion times
     * move to this activity's. Example: a trip ending at warehouse W is extended by an activity
     * starting at W, while one ending at a pitstop starts a new trip.
     */
    private PilotTrip getPilotTrip(PilotActivity activity) {
        Optional<PilotTrip> pilotTrip = Optional.empty();
        if (activity.getPilotTripId() != null) {
            pilotTrip = pilotTripService.getById(activity.getPilotTripId());
        } else {

            if (activity.getVehicleNumber() != null) {
                List<PilotTrip> trips = pilotTripRepository
                        .findByPilotIdAndPilotDutyIdAndVehicleNumberAndIsActiveIsTrueOrderByIdDesc(
                                activity.getPilotId(), activity.getPilotDutyId(), activity.getVehicleNumber());
                if (!CollectionUtils.isEmpty(trips)) {
                    for (PilotTrip trip : trips) {
                        if ((trip.getEndNodeType() == null || (trip.getEndNodeType() != NodeType.PITSTOP &&
                                trip.getEndNode().equals(activity.getStartNode())))) {
                            pilotTrip = Optional.of(trip);
                            break;
                        }
                    }
                }
            }

            if (!pilotTrip.isPresent()) {
                PilotTrip pt = new PilotTrip();
                pt.setPilotId(activity.getPilotId());
                pt.setPilotDutyId(activity.getPilotDutyId());
                pt.setActualStartTime(activity.getActualStartTimestamp());
                pt.setManualStartTime(activity.getManualStartTimestamp());
                pt.setStartNodeId(activity.getStartNodeId());
                pt.setStartNodeType(activity.getStartNodeType());
                pt.setVehicleNumber(activity.getVehicleNumber());
                pilotTrip = Optional.of(pt);
            }

            pilotTrip.get().setEndNodeId(activity.getEndNodeId());
            pilotTrip.get().setEndNodeType(activity.getEndNodeType());
            pilotTrip.get().setActualCompletionTime(activity.getActualCompletionTime());
            pilotTrip.get().setManualCompletionTime(activity.getManualCompletionTimestamp());
        }
        return pilotTrip.get();
    }

    @Override
    public List<PilotTripHistory> getPilotTripHistoryByTripId(Long pilotTripId) {
        return pilotTripHistoryRepository.findByPilotTripIdAndIsActiveIsTrue(pilotTripId);
    }

    /**
     * Groups rows by trip id in repository order; trips without active rows are absent from the
     * map.
     */
    @Override
    public Map<Long, List<PilotTripHistory>> getPilotHistoryFromPilotTripIdIn(List<Long> pilotTripIds) {
        List<PilotTripHistory> pilotTripTxns = pilotTripHistoryRepository
                .findByPilotTripIdInAndIsActiveIsTrue(pilotTripIds);
        Map<Long, List<PilotTripHistory>> tripTxMap = new HashMap<>();
        for (PilotTripHistory tx : pilotTripTxns) {
            if (!tripTxMap.containsKey(tx.getPilotTripId())) {
                tripTxMap.put(tx.getPilotTripId(), new ArrayList<>());
            }
            tripTxMap.get(tx.getPilotTripId()).add(tx);
        }
        return tripTxMap;
    }

    @Override
    public List<PilotTripHistory> getRecentTripHistory(int size) {
        return pilotTripHistoryRepository.getRecentTripHistory(size);
    }

    /**
     * A null pilot id recomputes the average for the user id of every pilot app user property;
     * otherwise only for that pilot.
     */
    @Override
    public void updatePilotAverageMileage(Long pilotId) {
        if (null == pilotId) {
            List<PilotAppUserProperty> allPilotAppUserProperty = pilotAppUserPropertyService.
                    getAllPilotAppUserProperty();
            for (PilotAppUserProperty pilotAppUserProperty : allPilotAppUserProperty) {
                pilotAppUserPropertyService.setAverageMileage(pilotAppUserProperty.getUserId());
            }
        } else {
            pilotAppUserPropertyService.setAverageMileage(pilotId);
        }
    }

    /**
     * Recalculates the trip in backfill mode without a refuel flag. The entity is modified, but
     * this method passes it to no trip save, and only calculate's mileage log is saved here.
     */
    @Override
    public void updatePilotTripDetail(Long pilotTripId) {
        Optional<PilotTrip> pilotTrip = pilotTripService.getById(pilotTripId);

        pilotTrip.ifPresent(t -> {
            List<PilotTripHistory> pilotTripHistoryList = pilotTripHistoryRepository
                    .findByPilotTripIdAndIsActiveIsTrue(pilotTripId);
            calculate(t, pilotTripHistoryList, true, false);
        });
    }

    /**
     * Picks active trips created in the range, re-reads each by id, and reruns performance in
     * backfill mode, which saves its results trip by trip. The first exception ends the loop and
     * is only logged, so trips handled before it keep their updates.
     */
    @Override
    public void backfillPilotTrip(Boolean calculationComplete, DateTime start, DateTime end) {
        try {
            List<PilotTrip> trips = pilotTripRepository.findByCreatedTimestampBetweenAndIsActiveIsTrue(start, end);
            trips.forEach(pilotTrip -> {
                log.info("BackFill for pilot trip id {}", pilotTrip.getId());
                List<PilotTrip> latestTrip =
                        pilotTripRepository.findByIdInAndIsActiveTrue(Collections.singletonList(pilotTrip.getId()));

                if (!CollectionUtils.isEmpty(latestTrip)) {
                    populatePilotTripPerformance(latestTrip.get(0), true);
                }
            });
        } catch (Exception ex) {
            log.error("Stacktrace follows: ", ex);
        }
    }

    /**
     * A null departure time means now. Pitstop-to-pitstop pairs use median TAT data when it
     * exists; otherwise the ETA service is asked for one hop, and the hop polyline time for the
     * vehicle type is the last fallback. Null is returned when every source comes back empty.
     */
    @Override
    public Long getEstimatedTat(Long pilotTripId, NodeDto startNode, NodeDto endNode,
            String vehicleNumber, String vehicleType, String clientCode, DateTime departureTime) {

        if (departureTime == null) {
            departureTime = DateTime.now();
        }

        if (NodeType.PITSTOP.equals(startNode.getNodeType()) && NodeType.PITSTOP.equals(endNode.getNodeType())) {
            log.info("Median tat Info for pilotTripId {}", pilotTripId);
            MedianTat medianTat = medianTatService.getMedianTatDataInMillis(startNode, endNode);

            if (medianTat != null) {
                return medianTat.getDeltaMillis();
            }
        }
        EtaRequestDto etaRequestDto = EtaRequestDto.builder()
                .lastNode(ApolloNodeDto.builder()
                        .nodeType(startNode.getNodeType())
                        .nodeId(startNode.getNodeId())
                        .build())
                .lastNodeDepartureTimestamp(departureTime)
                .wayPointsNodeIdTypeList(Arrays.asList(
                        ApolloNodeDto.builder()
                                .nodeType(endNode.getNodeType())
                                .nodeId(endNode.getNodeId())
                                .build()))
                .lastNodeReferenceTimestamp(departureTime)
                .build();
        log.info("Pilot trip id {}, Eta request dto {}", pilotTripId, etaRequestDto);
        Map<String, InterNodeTransitDto> tatResponse = etaApiService.getTatResponse(vehicleNumber, vehicleType,
                clientCode, null, null, null, etaRequestDto);
        log.info("Pilot trip id {}, Eta response dto  {}", pilotTripId, tatResponse);
        // The ETA response is keyed by start type, start id, end type and end id joined with
        // colons, each type formatted by its toString, for example PITSTOP:12:CLIENT_WAREHOUSE:34
        // under default enum names.
        String key = String.format("%s:%d:%s:%d",
                startNode.getNodeType(), startNode.getNodeId(), endNode.getNodeType(), endNode.getNodeId());
        if (tatResponse.get(key) != null) {
            InterNodeTransitDto tatDto = tatResponse.get(key);
            log.info("Eta service response {}", tatDto.getTravelTime());
            return tatDto.getTravelTime();
        }

        HopPolylineDto hopPolyline = hopPolylineService.getHopPolyline(startNode, endNode, false);

        if (null != hopPolyline) {
            log.info("Hop polyline response {}", hopPolyline.getDeltaMillis(vehicleType));
            return hopPolyline.getDeltaMillis(vehicleType);
        }

        return null;
    }

    /**
     * Distance-weighted average of the repository rows' mileage. Example: rows of 100 km at 4.0
     * and 300 km at 5.0 give (400 + 1500) / 400 = 4.75. With no rows, or a total distance that is
     * not positive, the result is null.
     */
    @Override
    public Double getPilotAverageMileage(Long pilotId, String vehicleType) {

        List<PilotTripHistory> pilotTripHistoryList = pilotTripHistoryRepository
                .getAverageMileageByPilotIdAndVehicleType(pilotId, vehicleType);
        Double mileage = null;
        if (!CollectionUtils.isEmpty(pilotTripHistoryList)) {
            Double distanceSum = 0.0;
            Double mileageDistanceSum = 0.0;
            for (PilotTripHistory pilotTripHistory : pilotTripHistoryList) {
                distanceSum += pilotTripHistory.getActualDistance();
                mileageDistanceSum += pilotTripHistory.getActualDistance() * pilotTripHistory.getMileage();
            }
            if (distanceSum > 0) {
                mileage = mileageDistanceSum / distanceSum;
            }
        }
        return mileage;
    }

}
