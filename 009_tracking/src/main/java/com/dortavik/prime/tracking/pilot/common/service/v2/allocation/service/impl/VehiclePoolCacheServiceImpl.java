/*
 * Builds and serves a per-vehicle cache of the vehicle's ordered trackings, each enriched with
 * allocation data: pilots already allocated, seat limit, client priority, whether one or two
 * pilots are needed and a fixed end tracking. getNonCachedObject fetches a vehicle's trackings,
 * finds where allocation may start, checks each tracking for eligibility and double-driver
 * routing, and builds a VehicleCacheObject that the update methods store through CacheHandler.
 * Each update reads the old cached object first, stores the new one, and hands both to
 * VehicleTrackingService.processChange on a separate executor. The query methods filter cached
 * vehicles with a predicate, pick the earliest matching tracking per vehicle and pair it with the
 * stops where a pilot or dry run would end.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleTypeDependentPropertiesV1Dto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.VehicleAssignablePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.VehicleDryRunAssignablePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehicleTrackingService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

/**
 * Cache entries are keyed by vehicle number and hold VehicleCacheObject values managed by
 * CacheHandler.
 */
@Service
public class VehiclePoolCacheServiceImpl extends CacheHandler<VehicleCacheObject, String>
        implements VehiclePoolCacheService {

    private static final Logger log = LoggerFactory.getLogger(VehiclePoolCacheServiceImpl.class);

    /**
     * Runs processChange after each update; the returned Future is not kept, so updates return
     * without waiting for change handling to finish.
     */
    @Autowired
    @Qualifier("PoolCacheExecutor")
    public ExecutorService executorService;
    @Autowired
    private VehicleTrackingService vehicleTrackingService;
    @Autowired
    private DoubleDriverService doubleDriverService;
    @Autowired
    private VehicleService vehicleService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private VehicleTrackingTriggerService vehicleTrackingTriggerService;
    @Autowired
    private PilotPoolCacheService pilotPoolCacheService;
    @Autowired
    private ActivityPlanService activityPlanService;
    @Autowired
    private VehicleTypeService vehicleTypeService;
    @Autowired
    private ClientWarehouseService clientWarehouseService;

    /**
     * True when the current tracking is part of a TRIP and the next tracking belongs to a
     * different journey id or journey type, meaning the trip ends right after the current stop.
     * Example: current is TRIP in journey 10 and next is in journey 11, giving true; both TRIP in
     * journey 10 gives false.
     */
    private static boolean isUnloadingTrip(ExtendedTrackingDtoV2 trackingDto, ExtendedTrackingDtoV2 nextTrackingDto)
    {   return
                    trackingDto.getJourneyType().equals(JourneyType.TRIP)
                            && (
                                    !nextTrackingDto.getJourneyId().equals(trackingDto.getJourneyId())
                                    ||
                                    !nextTrackingDto.getJourneyType().equals(trackingDto.getJourneyType())
                            );
    }

    @Override
    public String getCacheKey() {
        return "vehicleCacheMap";
    }

    /**
     * Refreshes the entry of every active vehicle one by one, then removes cached keys that are
     * not among the active vehicle numbers, so vehicles deactivated since the last run drop out of
     * the cache.
     */
    @Override
    public void init() {
        StopWatch stopWatch = new StopWatch("init VehiclePoolCacheService");
        stopWatch.start();
        List<Vehicle> vehicles = vehicleService.getAllActiveVehicles();
        int count = 0;
        for (Vehicle vehicle : vehicles) {
            // The logged counter is zero-based, so the last vehicle of 50 logs 49/50.
            log.info("vehicle pool init id {} iterator {}/{}", vehicle.getVehicleNumber(), count++, vehicles.size());
            update(vehicle.getVehicleNumber());
        }
        Set<String> activeVehicleNumbers = vehicles.stream().map(Vehicle::getVehicleNumber).collect(Collectors.toSet());
        // Read after the loop so keys added by the refreshes above are included in the comparison.
        Set<String> existingVehicleNumbers = keySet();
        CommonUtils.minus(existingVehicleNumbers, activeVehicleNumbers).forEach(this::clear);
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    /**
     * Returns null when the vehicle number has no active vehicle or when there are no trackings;
     * the private update then clears the cache entry. Each tracking's list index becomes its
     * localSequence, so the order of trackingDtos defines the order used by every query below.
     */
    private VehicleCacheObject getNonCachedObject(String vehicleNumber, List<? extends TrackingDto> trackingDtos) {
        Vehicle vehicle = vehicleService.getByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
        if (null == vehicle) {
            log.error("invalid vehicleNumber {} provided", vehicleNumber);
            return null;
        }
        Map<String, VehicleTypeDependentPropertiesV1Dto> dependentPropertiesV1DtoMap = vehicleTypeService.getVehicleTypeToDependentPropsMap();
        // Falls back to the default capacity when the type-properties map is empty or has no entry
        // for this vehicle type.
        Integer maxSeats = AllocationEnums.DEFAULT_VEHICLE_CAPACITY.integerValue();
        if (!CollectionUtils.isEmpty(dependentPropertiesV1DtoMap)
                && dependentPropertiesV1DtoMap.containsKey(vehicle.getVehicleType())) {
            VehicleTypeDependentPropertiesV1Dto vehicleTypePropertiesDto = dependentPropertiesV1DtoMap.get(vehicle.getVehicleType());
            maxSeats = vehicleTypePropertiesDto.getMaxAllowedpilots();
        }
        // Checked after the vehicle lookup, so an unknown vehicle logs an error while a known
        // vehicle without trackings only logs a warning.
        if (CollectionUtils.isEmpty(trackingDtos)) {
            log.warn("no trackings available for vehicleNumber {}", vehicleNumber);
            return null;
        }
        List<ExtendedTrackingDtoV2> extendedTrackingDtoV2s = new LinkedList<>();
        List<Long> vntIds = trackingDtos.stream().map(TrackingDto::getId).collect(Collectors.toList());
        // A tracking id missing from this map later gets an empty map, so its TRIP and DRY_RUN
        // counts read as 0.
        Map<Long, Map<ActivityType, Integer>> vntIdToAllocatedPilotCountMap = activityService.getVntIdToAllocatedPilotCountMap(vntIds);

        // Scans from the end while trackings have neither in nor out timestamp and stops at the
        // first one with either. If that one has an in time but no out time, the vehicle is still
        // there and it becomes the start. Example with five trackings where 0-2 have out times, 3
        // has only an in time and 4 has neither: i=4 sets 4, i=3 sets 3 and breaks, giving 3. If
        // the last tracking has an out time, the value stays -1 and no index is excluded by this
        // rule.
        int allocationStartIndex = -1;
        for (int i = trackingDtos.size() - 1; i >= 0; i--) {
            if (null == trackingDtos.get(i).getActualInTimestamp() && null == trackingDtos.get(i).getActualOutTimestamp()) {
                allocationStartIndex = i;
            } else {
                if (null == trackingDtos.get(i).getActualOutTimestamp()) {
                    allocationStartIndex = i;
                }
                break;
            }
        }
        // Fetched once and reused for every tracking's double-driver check.
        List<DoubleDriverPair> doubleDriverPairs = doubleDriverService.getAllPairs();
        for (int i = 0; i < trackingDtos.size(); i++) {
            TrackingDto trackingDto = trackingDtos.get(i);
            Map<ActivityType, Integer> pilotAssignedMap = vntIdToAllocatedPilotCountMap.getOrDefault(trackingDto.getId(), new HashMap<>());
            // endTrackingDto stays null unless an eligible tracking resolves a fixed destination;
            // nextTrackingDto is null for the last tracking.
            TrackingDto endTrackingDto = null, nextTrackingDto = i + 1 < trackingDtos.size() ? trackingDtos.get(i + 1) : null;
            TrackingDto prevTrackingDto = i - 1 >= 0 ? trackingDtos.get(i - 1) : null;
            boolean isAssignmentRequired = isTrackingEligibleForAssignment(allocationStartIndex, i, trackingDto, nextTrackingDto, prevTrackingDto);

            // Computed for every tracking, eligible or not, because it feeds the client priority.
            boolean isPlacementDryRun = getIsPlacementDryRun(trackingDtos, trackingDto);
            boolean isDoubleDriverRoute = false;
            if (isAssignmentRequired) {
                List<NodeDto> viaNodes = new LinkedList<>();
                // Uses the whole list, so the pair is the same for every index; it is empty when
                // no client warehouse with a node code is found.
                Pair<String, String> odPair = getNodeODPair(trackingDtos);
                log.info("getting od pair for vehicle {}, od {}", vehicle, odPair);

                // A destination is resolved only when pilots are already allocated to this
                // tracking's TRIP; it decides both where the leg ends and whether endTrackingDto
                // is kept.
                NodeDto fixedDestinationNode = getFixedDestinationNode(trackingDtos, i, pilotAssignedMap.getOrDefault(ActivityType.TRIP, 0));
                // The leg runs from i to the returned index inclusive, and all its nodes become
                // via nodes for the double-driver check.
                int doubleDriverNextIndex = getDoubleDriverNextIndex(trackingDtos, i, fixedDestinationNode);
                for (int j = i; j <= doubleDriverNextIndex; j++) {
                    viaNodes.add(trackingDtos.get(j).getNodeDto());
                }
                endTrackingDto = trackingDtos.get(doubleDriverNextIndex);
                isDoubleDriverRoute = doubleDriverService.isDoubleDriverRequired(trackingDto.getNodeDto(),
                        vehicle.getVehicleType(), viaNodes, doubleDriverPairs, odPair);

                // Without a fixed destination the leg end is only used for the double-driver check
                // and is not stored as the next tracking id.
                if(fixedDestinationNode == null) {
                    endTrackingDto = null;
                }
            }
            extendedTrackingDtoV2s.add(getExtendedTrackingDtoV2(
                    trackingDto,
                    pilotAssignedMap.getOrDefault(ActivityType.TRIP, 0),
                    isDoubleDriverRoute,
                    i,isPlacementDryRun,
                    isAssignmentRequired,
                    endTrackingDto,
                    maxSeats,
                    pilotAssignedMap.getOrDefault(ActivityType.DRY_RUN, 0)
            ));
        }
        return VehicleCacheObject
                .builder()
                .vehicleNumber(vehicleNumber)
                .vehicleType(vehicle.getVehicleType())
                .orderedTrackingsV2(extendedTrackingDtoV2s)
                .updatedTimestamp(DateTime.now())
                .build();
    }

    /**
     * Origin is the first client-warehouse node in the list and destination the last, each mapped
     * to a node code by warehouse id. A single warehouse makes both the same code. If either
     * lookup yields nothing, an empty Pair is returned.
     */
    private Pair<String, String> getNodeODPair(List<? extends TrackingDto> trackingDtos) {
        Optional<NodeDto> origin = trackingDtos.stream()
                .map(TrackingDto::getNodeDto)
                .filter(node -> NodeType.CLIENT_WAREHOUSE.equals(node.getNodeType()))
                .findFirst();

        Optional<NodeDto> destination = trackingDtos.stream()
                .map(TrackingDto::getNodeDto)
                .filter(node -> NodeType.CLIENT_WAREHOUSE.equals(node.getNodeType()))
                .reduce((first, second) -> second);

        Optional<String> originNode = origin.map(NodeDto::getNodeId)
                .flatMap(clientWarehouseService::getNodeCodeByCwhId);
        Optional<String> destinationNode = destination.map(NodeDto::getNodeId)
                .flatMap(clientWarehouseService::getNodeCodeByCwhId);

        if (originNode.isPresent() && destinationNode.isPresent()) {
            return Pair.of(originNode.get(), destinationNode.get());
        } else
            return new Pair<>();
    }

    /**
     * Regular refresh path; hardUpdate is the one that passes true.
     */
    @Override
    public VehicleCacheObject getNonCachedObject(String vehicleNumber) {
        return getNonCachedObject(vehicleNumber, false);
    }

    /**
     * Times the fetch and build together and logs the elapsed milliseconds per vehicle.
     */
    private VehicleCacheObject getNonCachedObject(String vehicleNumber, boolean hardRefresh) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        List<? extends TrackingDto> trackingDtos = vehicleTrackingTriggerService.getTrackingsForVehicleNumber(vehicleNumber, hardRefresh);
        VehicleCacheObject cacheObject = getNonCachedObject(vehicleNumber, trackingDtos);
        stopWatch.stop();
        log.info("vehicle info cache update id {} timeElapsed : {}", vehicleNumber, stopWatch.getTotalTimeMillis());
        return cacheObject;
    }

    /**
     * Runs every check in order without stopping early, so when several fail, the logged reason is
     * the last failing one. The first check covers three cases under one reason: before the
     * allocation start, the last tracking, and a next stop at the same node.
     */
    private Boolean isTrackingEligibleForAssignment(int allocationStartIndex, int currentIndex, TrackingDto trackingDto, TrackingDto nextTrackingDto, TrackingDto prevTrackingDto) {

        AllocationMissedReasons missedReasons = AllocationMissedReasons.NOT_YET_ATTEMPTED;

        Boolean isAssignmentRequired = Boolean.TRUE;
        // No assignment before the allocation start, for the last tracking, or when the next stop is the same node
        if ((allocationStartIndex > currentIndex) || null == nextTrackingDto || nextTrackingDto.getNodeDto().equals(trackingDto.getNodeDto())) {
            isAssignmentRequired = false;
            missedReasons = AllocationMissedReasons.LAST_PITSTOP;
        }

        // Not doing allocation for maintenance trips
        if (VehicleDutyType.MAINTENANCE_TRIP.equals(trackingDto.getVehicleDutyType())) {
            isAssignmentRequired = false;
            missedReasons = AllocationMissedReasons.MAINTENANCE_TRIP;
        }

        // Allocation happens only at pitstops
        if (!trackingDto.getNodeType().equals(NodeType.PITSTOP)) {
            isAssignmentRequired = false;
            missedReasons = AllocationMissedReasons.ALLOCATION_NOT_ENABLED;
        }

        // Skip MTRF clients
        if ("MTRF".equals(trackingDto.getClientCode())) {
            isAssignmentRequired = false;
            missedReasons = AllocationMissedReasons.MTRF_VEHICLE;
        }

        // Skip if the vehicle has not yet left the previous client warehouse
        if (prevTrackingDto != null && prevTrackingDto.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)
                && prevTrackingDto.getActualOutTimestamp() == null) {
            isAssignmentRequired = false;
            missedReasons = AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH;
        }

        // Skip unloading legs from a pitstop to a client warehouse for SURE clients
        if (isAssignmentRequired && trackingDto.getNodeType().equals(NodeType.PITSTOP)
                && nextTrackingDto.getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && "SURE".equalsIgnoreCase(trackingDto.getClientCode())) {
            isAssignmentRequired = false;
            missedReasons = AllocationMissedReasons.RAAS_CLIENT_UNLOADING;
        }

        if (!isAssignmentRequired) {
            log.info("Tracking not eligible for assignment {}: {}", trackingDto.getId(), missedReasons);
        }

        return isAssignmentRequired;
    }

    /**
     * Returns a node only when pilots are already allocated. It loads the non-dry-run pilots of
     * this tracking, keeps those whose home node differs from the current node, and uses their
     * home node if exactly one distinct node remains. Example: away pilots homed at A and A give
     * A; homes A and B log a warning and give null; all pilots homed at the current node give
     * null.
     */
    private NodeDto getFixedDestinationNode(List<? extends TrackingDto> orderedTrackings, int startIndex, Integer pilotAssigned) {
        NodeDto destinationNode = null;
        if (pilotAssigned > 0) {
            TrackingDto currentTrackingDto = orderedTrackings.get(startIndex);
            List<Long> pilotIds = activityPlanService.getNonDryRunPilotIdsForVntId(currentTrackingDto.getId());
            Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService.get(pilotIds, true);
            Collection<PilotCacheObject> pilotCacheObjects = pilotCacheObjectMap.values();
            List<PilotCacheObject> awayPilots = pilotCacheObjects.stream()
                    .filter(x -> !x.getHomeNode().equals(currentTrackingDto.getNodeDto()))
                    .collect(Collectors.toList());
            List<NodeDto> homeNodes = awayPilots.stream().map(PilotCacheObject::getHomeNode).distinct().collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(homeNodes)) {
                if (homeNodes.size() > 1) {
                    log.warn("Incorrect away nodes present {}", homeNodes);
                } else {
                    destinationNode = homeNodes.get(0);
                }
            }
        }
        return destinationNode;
    }

    /**
     * Scans forward from the next tracking and stops at the first pitstop or at the last tracking.
     * With a destination it can stop earlier: at a client warehouse whose stop sequence is not
     * followed by sequence+1 and whose responsible node id equals the destination. Example with
     * P0, C1(seq 1), C2(seq 2), P3, start 0 and no destination: 1 and 2 are skipped, giving 3. The
     * default startIndex+1 is only returned when startIndex is last, which eligible callers never
     * pass.
     */
    private int getDoubleDriverNextIndex(List<? extends TrackingDto> orderedTrackings, int startIndex, NodeDto destinationNode) {
        int index = startIndex + 1;
        for (int i = startIndex + 1; i < orderedTrackings.size(); i++) {
            TrackingDto t = orderedTrackings.get(i);
            TrackingDto nextT = i == orderedTrackings.size() - 1 ? null : orderedTrackings.get(i + 1);
            if (destinationNode != null
                    && nextT != null
                    && t.getStopSequence() + 1 != nextT.getStopSequence()
                    && NodeType.CLIENT_WAREHOUSE.equals(t.getNodeType())) {
                if (t.getResponsibleNode() != null && t.getResponsibleNode().getNodeId().equals(destinationNode.getNodeId())) {
                    index = i;
                    break;
                }
            }
            if (NodeType.PITSTOP.equals(t.getNodeType()) || null == nextT) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Only a NON_TRIP pitstop can qualify. It takes the client-warehouse tracking with the highest
     * stop sequence in the same journey id and type, and returns true when the tracking right
     * after it in the list is a TRIP. Example: a NON_TRIP journey ending at warehouse W, followed
     * by a TRIP tracking, marks its pitstops as placement dry runs.
     */
    private boolean getIsPlacementDryRun(List<? extends TrackingDto> trackingDtos, TrackingDto trackingDto) {
        boolean isPlacementDryRun = false;
        if (trackingDto.getJourneyType().equals(JourneyType.NON_TRIP)
                && trackingDto.getNodeType().equals(NodeType.PITSTOP)) {
            Optional<? extends TrackingDto> lastTracking = trackingDtos.stream().filter(x -> x.getJourneyId().equals(trackingDto.getJourneyId())
                    && x.getJourneyType().equals(trackingDto.getJourneyType())
                    && x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
                    .max(Comparator.comparing(TrackingDto::getStopSequence));
            if (lastTracking.isPresent()) {
                // indexOf relies on equals, so an equal tracking earlier in the list would be
                // found instead.
                int index = trackingDtos.indexOf(lastTracking.get());
                if (trackingDtos.size() > index + 1) {
                    TrackingDto nextTracking = trackingDtos.get(index + 1);
                    if (nextTracking.getJourneyType().equals(JourneyType.TRIP)) {
                        isPlacementDryRun = true;
                    }
                }
            }
        }
        return isPlacementDryRun;
    }

    /**
     * The fourth constructor argument is the number of pilots needed: 2 for a double-driver route,
     * 1 otherwise, and 0 whenever the tracking is not eligible. Example: eligible and double
     * driver gives 2*1=2; not eligible gives 2*0=0.
     */
    private ExtendedTrackingDtoV2 getExtendedTrackingDtoV2(
            TrackingDto trackingDto,
            Integer pilotAssigned,
            boolean isDoubleDriverRoute,
            int localSequence,
            boolean isPlacementDryRun,
            boolean isAssignmentRequired,
            TrackingDto endTrackingDto,
            int maxSeats,
            Integer dryRunsAssigned) {
        // The end tracking id is null unless a fixed destination was resolved for this tracking.
        return new ExtendedTrackingDtoV2(
                null == endTrackingDto ? null : endTrackingDto.getId(),
                localSequence,
                getClientPriority(trackingDto.getClientBusinessType(), trackingDto.isBabyTrip(), isPlacementDryRun, trackingDto.getClientId()),
                (isDoubleDriverRoute ? 2 : 1) * (isAssignmentRequired ? 1 : 0),
                pilotAssigned,
                maxSeats,
                dryRunsAssigned,
                trackingDto
        );
    }

    /**
     * First match wins in a fixed order: ECOM 1, RZM 2, listed industrial client 3, baby trip 4,
     * placement dry run 5, GREEN 6, anything else 7. Nulls default to UNKNOWN and false. Example:
     * a GREEN baby trip gives 4, because the baby-trip check comes before GREEN.
     */
    private Integer getClientPriority(ClientBusinessType clientBusinessType,
                                      Boolean isBabyTrip, Boolean isPlacementDryRun,
                                      Long clientId) {
        if (clientBusinessType == null) {
            clientBusinessType = ClientBusinessType.UNKNOWN;
        }
        if (isBabyTrip == null) {
            isBabyTrip = Boolean.FALSE;
        }
        if (isPlacementDryRun == null) {
            isPlacementDryRun = Boolean.FALSE;
        }
        if (clientBusinessType.equals(ClientBusinessType.ECOM)) {
            return 1;
        } else if (clientBusinessType.equals(ClientBusinessType.RZM)) {
            return 2;
        } else if (clientId != null &&
                ((List<Long>) AllocationEnums.INDUSTRIAL_CLIENT_WITH_HIGHER_PRIORITY.value()).contains(clientId)) {
            return 3;
        } else if (isBabyTrip) {
            return 4;
        } else if (isPlacementDryRun) {
            return 5;
        } else if (clientBusinessType.equals(ClientBusinessType.GREEN)) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Filters cached vehicles with VehicleAssignablePredicate, then finds at most one pair per
     * vehicle. A failure on one vehicle is logged and skipped, so the other vehicles still return
     * results.
     */
    @Override
    public List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getAssignableTrackingDto(DateTime etdStartTimestamp,
                                                                                                   DateTime etdEndTimestamp,
                                                                                                   NodeDto startNodeDto,
                                                                                                   NodeDto endNodeDto) {

        List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> result = new LinkedList<>();
        Map<String, VehicleCacheObject> vehicleCacheObjectMap = get(new VehicleAssignablePredicate(etdStartTimestamp, etdEndTimestamp, startNodeDto, "MTRF"));
        for (VehicleCacheObject vehicleCacheObject : vehicleCacheObjectMap.values()) {
            try {
                Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> pairOptional =
                        getAssignablePair(etdStartTimestamp, etdEndTimestamp, startNodeDto, endNodeDto, vehicleCacheObject.getOrderedTrackingsV2());
                pairOptional.ifPresent(trackingDtoListPair -> result.add(trackingDtoListPair));
            } catch (Exception e) {
                log.error("Exception while fetching vehicle pair for {} ", vehicleCacheObject.getVehicleNumber(), e);
            }
        }
        return result;
    }

    /**
     * ETD must lie in the inclusive window. The vehicle must not have left yet, the client must
     * not be MTRF in any case, the tracking must be at the start node, and pilotAssigned() must be
     * false.
     */
    private Predicate<ExtendedTrackingDtoV2> getAssignableTrackingPredicate(DateTime etdStartTimestamp,
                                                               DateTime etdEndTimestamp,
                                                               NodeDto startNodeDto) {
        return t -> !t.getEtd().isBefore(etdStartTimestamp)
                && !t.getEtd().isAfter(etdEndTimestamp)
                && null == t.getActualOutTimestamp()
                && !"MTRF".equalsIgnoreCase(t.getClientCode())
                && t.getNodeDto().equals(startNodeDto)
                && !t.pilotAssigned();
    }

    /**
     * Same flow as getAssignableTrackingDto with the dry-run predicate, but without a per-vehicle
     * try/catch, so an exception from any vehicle propagates to the caller.
     */
    @Override
    public List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getDryRunAssignableTrackingDto(DateTime etdStartTimestamp,
                                                                                                         DateTime etdEndTimestamp,
                                                                                                         NodeDto startNodeDto,
                                                                                                         NodeDto endNodeDto) {

        List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> result = new LinkedList<>();
        Map<String, VehicleCacheObject> vehicleCacheObjectMap = get(new VehicleDryRunAssignablePredicate(etdStartTimestamp, etdEndTimestamp, startNodeDto));
        for (VehicleCacheObject vehicleCacheObject : vehicleCacheObjectMap.values()) {
            Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> pairOptional =
                    getDryRunAssignablePair(etdStartTimestamp, etdEndTimestamp, startNodeDto, endNodeDto, vehicleCacheObject.getOrderedTrackingsV2());
            pairOptional.ifPresent(trackingDtoListPair -> result.add(trackingDtoListPair));
        }
        return result;
    }

    /**
     * Inclusive ETD window at the start node, with pilotAssigned() true; there is no departure or
     * client-code check here.
     */
    private Predicate<ExtendedTrackingDtoV2> getDryRunAssignableTrackingPredicate(DateTime etdStartTimestamp,
                                                                                  DateTime etdEndTimestamp,
                                                                                  NodeDto startNodeDto) {
        return t -> !t.getEtd().isBefore(etdStartTimestamp)
                && !t.getEtd().isAfter(etdEndTimestamp)
                && t.getNodeDto().equals(startNodeDto)
                && t.pilotAssigned();
    }

    /**
     * The old object is read before super.update replaces it, so processChange gets the before and
     * after states of this vehicle.
     */
    @Override
    @Locks(value = @Lock(ns = LockNamespace.VEHICLE_CACHE_UPDATE, key = "#{#args[0]}", timeoutInSeconds = 100))
    public VehicleCacheObject update(String vehicleNumber) {
        VehicleCacheObject oldObject = this.getCachedObject(vehicleNumber);
        VehicleCacheObject updatedObject = super.update(vehicleNumber);
        executorService.submit(() -> vehicleTrackingService.processChange(oldObject, updatedObject));
        return updatedObject;
    }

    /**
     * Builds the entry from the given trackings instead of fetching them from the trigger service.
     */
    @Override
    @Locks(value = @Lock(ns = LockNamespace.VEHICLE_CACHE_UPDATE, key = "#{#args[0]}", timeoutInSeconds = 100))
    public VehicleCacheObject update(String vehicleNumber, List<TrackingDto> trackingDtos) {
        VehicleCacheObject oldObject = this.getCachedObject(vehicleNumber);
        VehicleCacheObject nonCachedObject = getNonCachedObject(vehicleNumber, trackingDtos);
        return update(vehicleNumber, oldObject, nonCachedObject);
    }

    /**
     * Same as the single-argument update, but fetches trackings with hardRefresh set to true.
     */
    @Override
    @Locks(value = @Lock(ns = LockNamespace.VEHICLE_CACHE_UPDATE, key = "#{#args[0]}", timeoutInSeconds = 100))
    public VehicleCacheObject hardUpdate(String vehicleNumber) {
        VehicleCacheObject oldObject = this.getCachedObject(vehicleNumber);
        VehicleCacheObject nonCachedObject = getNonCachedObject(vehicleNumber, true);
        return update(vehicleNumber, oldObject, nonCachedObject);
    }

    /**
     * A null object comes from an inactive or unknown vehicle or from empty trackings; the entry
     * is then cleared, null is returned and no processChange is submitted.
     */
    private VehicleCacheObject update(String vehicleNumber, VehicleCacheObject oldObject, VehicleCacheObject nonCachedObject) {
        if (null != nonCachedObject) {
            VehicleCacheObject updatedObject = super.update(vehicleNumber, nonCachedObject);
            executorService.submit(() -> vehicleTrackingService.processChange(oldObject, updatedObject));
            return updatedObject;
        }
        super.clear(vehicleNumber);
        return null;
    }

    /**
     * Takes the lowest-localSequence tracking that passes the assignable predicate, then its next
     * stop via getNextTrackingDto. A stop is added only if the tracking has no fixed next tracking
     * id or the id matches. When the trip ends after the current stop, the trip's last tracking is
     * also offered under the same rule, and distinct drops it if it equals the next stop. A pair
     * is still returned with an empty list when the fixed id matches neither. No next stop gives
     * empty.
     */
    private Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getAssignablePair(DateTime etdStartTimestamp,
                                                                                                 DateTime etdEndTimestamp,
                                                                                                 NodeDto startNodeDto,
                                                                                                 NodeDto endNodeDto,
                                                                                                 List<ExtendedTrackingDtoV2> orderedTrackings) {
        Optional<ExtendedTrackingDtoV2> first = orderedTrackings.stream()
                .filter(getAssignableTrackingPredicate(etdStartTimestamp, etdEndTimestamp, startNodeDto))
                .min(Comparator.comparing(ExtendedTrackingDtoV2::getLocalSequence));
        if (first.isPresent()) {
            List<ExtendedTrackingDtoV2> nextTrackings = new ArrayList<>();
            ExtendedTrackingDtoV2 trackingDto = first.get();
            ExtendedTrackingDtoV2 nextTrackingDto =
                    getNextTrackingDto(
                            endNodeDto,
                            orderedTrackings,
                            trackingDto,
                            false);
            if (null != nextTrackingDto) {
                if(trackingDto.getNextTrackingId() == null ||
                        (trackingDto.getNextTrackingId().equals(nextTrackingDto.getId()))){
                    nextTrackings.add(nextTrackingDto);
                }
                if(isUnloadingTrip(trackingDto, nextTrackingDto)) {
                    ExtendedTrackingDtoV2 lastTrackingOfTrip = getLastTrackingOfTrip(endNodeDto, orderedTrackings, trackingDto);
                    if (lastTrackingOfTrip != null &&
                            (trackingDto.getNextTrackingId() == null ||
                            trackingDto.getNextTrackingId().equals(lastTrackingOfTrip.getId()))) {
                        nextTrackings.add(lastTrackingOfTrip);
                    }
                }
                return Optional.of(new Pair<>(trackingDto,
                        nextTrackings.stream().distinct().collect(Collectors.toList())));
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a pair only when the next stop exists, stays in the same journey id and type, and is
     * not a client warehouse; otherwise it returns empty.
     */
    private Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getDryRunAssignablePair(DateTime etdStartTimestamp,
                                                                                                       DateTime etdEndTimestamp,
                                                                                                       NodeDto startNodeDto,
                                                                                                       NodeDto endNodeDto,
                                                                                                       List<ExtendedTrackingDtoV2> orderedTrackings) {
        Optional<ExtendedTrackingDtoV2> first = orderedTrackings.stream()
                .filter(getDryRunAssignableTrackingPredicate(etdStartTimestamp, etdEndTimestamp, startNodeDto))
                .min(Comparator.comparing(ExtendedTrackingDtoV2::getLocalSequence));
        if (first.isPresent()) {
            List<ExtendedTrackingDtoV2> nextTrackings = new ArrayList<>();
            ExtendedTrackingDtoV2 nextTrackingDto =
                    getNextTrackingDto(endNodeDto, orderedTrackings, first.get(), true);
            // A dry run only continues along the same journey and never ends at a client warehouse
            if (null != nextTrackingDto
                    && nextTrackingDto.getJourneyId().equals(first.get().getJourneyId())
                    && nextTrackingDto.getJourneyType().equals(first.get().getJourneyType())
                    && !nextTrackingDto.getNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
                nextTrackings.add(nextTrackingDto);
            }
            if (!CollectionUtils.isEmpty(nextTrackings)) {
                return Optional.of(new Pair<>(first.get(), nextTrackings));
            }
        }
        return Optional.empty();
    }

    /**
     * Looks only at trackings whose localSequence is above the given one. Without an end node it
     * returns the first pitstop or the last tracking. With an end node it returns the first
     * tracking at that node, but gives up at a pitstop reached first. Example: end node at index 3
     * and a different pitstop at index 2 gives null.
     */
    @Override
    public ExtendedTrackingDtoV2 getNextTrackingDto(NodeDto endNodeDto,
                                                           List<ExtendedTrackingDtoV2> orderedTrackings,
                                                           ExtendedTrackingDtoV2 trackingDto,
                                                           Boolean isForDryRun) {
        ExtendedTrackingDtoV2 nextTrackingDto = null;
        for (int i = 0; i < orderedTrackings.size(); i++) {
            ExtendedTrackingDtoV2 t = orderedTrackings.get(i);
            if (t.getLocalSequence() > trackingDto.getLocalSequence()) {
                if (null == endNodeDto) {
                    ExtendedTrackingDtoV2 nextT = i == orderedTrackings.size() - 1 ? null : orderedTrackings.get(i + 1);
                    // The last tracking is accepted even if it is not a pitstop, so a route that
                    // ends without a pitstop still has a next stop.
                    if (NodeType.PITSTOP.equals(t.getNodeDto().getNodeType()) || null == nextT) {
                        nextTrackingDto = t;
                        break;
                    }
                } else {
                    if (t.getNodeDto().equals(endNodeDto)) {
                        nextTrackingDto = t;
                        break;
                    } else if (t.getNodeType().equals(NodeType.PITSTOP)) {
                        break;
                    }
                }
            }
        }
        // For a dry run, a next tracking from another journey does not count
        if (isForDryRun
                && nextTrackingDto != null
                && !nextTrackingDto.getJourneyId().equals(trackingDto.getJourneyId())) {
            nextTrackingDto = null;
        }
        return nextTrackingDto;
    }

    /**
     * Returns the first tracking after the given one that matches the end node, either directly or
     * through its responsible node, or any tracking when there is no end node. It must also be a
     * pitstop, the last tracking, or a client warehouse followed by a break in stop sequence.
     * Example: stop sequences 4, 5, 1 make the warehouse at 5 qualify, because 5+1 is not 1.
     */
    @Override
    public ExtendedTrackingDtoV2 getLastTrackingOfTrip(NodeDto endNodeDto,
                                                              List<ExtendedTrackingDtoV2> orderedTrackings,
                                                              ExtendedTrackingDtoV2 trackingDto) {
        ExtendedTrackingDtoV2 nextTrackingDto = null;
        for (int i = 0; i < orderedTrackings.size(); i++) {
            ExtendedTrackingDtoV2 t = orderedTrackings.get(i);
            ExtendedTrackingDtoV2 nextT = i == orderedTrackings.size() - 1 ? null : orderedTrackings.get(i + 1);
            if (t.getLocalSequence() > trackingDto.getLocalSequence()
                    && (null == endNodeDto
                    || endNodeDto.equals(t.getNodeDto())
                    || (t.getResponsibleNode() != null && t.getResponsibleNode().equals(endNodeDto)))
                    &&
                    (NodeType.PITSTOP.equals(t.getNodeDto().getNodeType())
                            || null == nextT
                            || (t.getStopSequence() + 1 != nextT.getStopSequence()
                            && NodeType.CLIENT_WAREHOUSE.equals(t.getNodeDto().getNodeType()))
                    )
            ) {
                nextTrackingDto = t;
                break;
            }
        }
        return nextTrackingDto;
    }
}
