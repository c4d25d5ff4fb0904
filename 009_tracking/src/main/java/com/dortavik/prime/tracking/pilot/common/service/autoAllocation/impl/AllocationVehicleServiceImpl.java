/*
 * Selects and orders vehicle pitstop trackings for automatic pilot allocation. Trackings are
 * fetched by ETD window. filterTheTrackings then narrows them by node list, trip progress, last
 * stop, client code and duty type, and first-pitstop travel time from a client warehouse. Each
 * dropped tracking gets a reason in a caller-supplied map keyed by tracking id, and the steps
 * written here add an entry only when none exists for that id. splitIntoAllocatedAndUnallocated
 * then checks existing pilot assignments, and the sort and fetch methods order trackings by client
 * priority, then ETD minute, then ETA.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeParam;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.NodeParamService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAvailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationVehicleService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.UnallocatedTrackingLogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AllocationVehicleServiceImpl implements AllocationVehicleService {

    private static final Logger log = LoggerFactory.getLogger(AllocationVehicleServiceImpl.class);

    /**
     * Injected collaborators are the only fields, so the lists and maps passed into each call
     * carry all per-run state.
     */
    @Autowired
    VehicleTrackingTriggerService vehicleTrackingTriggerService;

    @Autowired
    NodeParamService nodeParamService;

    @Autowired
    ClientWarehouseService clientWarehouseService;

    @Autowired
    HopPolylineService hopPolylineService;

    @Autowired
    VehicleService vehicleService;

    @Autowired
    UnallocatedTrackingLogService unallocatedTrackingLogService;

    @Autowired
    PilotAvailabilityService pilotAvailabilityService;

    @Autowired
    DoubleDriverService doubleDriverService;

    /**
     * Passes null as the third argument, whereas getTrackingsAtNodeWithETDBetween passes one node
     * id and the PITSTOP node type.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> getInitialInputTrackings(final DateTime openWindow, final DateTime closeWindow) {
        log.info("AUTO-ALLOCATION: getting all trackings between given etd: open {}, close {}", openWindow, closeWindow);

        List<CustomVehicleNodeTrackingDto> allPitStopTrackingsWithEtdBetween = vehicleTrackingTriggerService
                .getAllPitStopTrackingsWithEtdBetween(openWindow, closeWindow, null);

        // The service result must be non-null, because its size is read for this log line before
        // it is returned.
        log.info("AUTO-ALLOCATION: fetched all trackings between given etd: total size= {}", allPitStopTrackingsWithEtdBetween.size());
        return allPitStopTrackingsWithEtdBetween;
    }

    /**
     * Same ETD-window lookup, restricted to the given node id and to PITSTOP nodes.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> getTrackingsAtNodeWithETDBetween(final DateTime openWindow,
            final DateTime closeWindow, final Long nodeId) {
        log.info("AUTO-ALLOCATION: getting all trackings between given etd: open {}, close {}", openWindow, closeWindow);

        final List<CustomVehicleNodeTrackingDto> allPitStopTrackingsWithEtdBetween = vehicleTrackingTriggerService
                .getTrackingsForNodeWithEtdBetween(openWindow, closeWindow, nodeId, NodeType.PITSTOP);

        log.info("AUTO-ALLOCATION: fetched all trackings between given etd: total size= {}", allPitStopTrackingsWithEtdBetween.size());
        return allPitStopTrackingsWithEtdBetween;
    }

    /**
     * The cache key is only the method name, so the cache holds a single entry for this map. After
     * the first call, later calls return that map without querying vehicleService until the entry
     * is evicted.
     */
    @Override
    @Cacheable(value = "vehicleSpringCache", key = "{#root.methodName}")
    public Map<String, Vehicle> getVehicleNumberVehicleMap() {
        Map<String, Vehicle> vehicleMap = new HashMap<>();
        List<Vehicle> vehicles = vehicleService.getAllActiveVehicles();
        // If two active vehicles share a vehicle number, the one later in the list replaces the
        // earlier one in the map.
        vehicles.forEach(vehicle -> {
            Vehicle vehicle1 = vehicleMap.put(vehicle.getVehicleNumber(), vehicle);
        });
        return vehicleMap;
    }

    /**
     * Steps run in this order: keep trackings at the listed nodes, drop trips already past this
     * stop (skipped in simulation), drop each trip's last stop, drop MTRF and maintenance
     * trackings, then drop trips not yet started from a client warehouse. Reasons go into
     * trackingIdUnallocatedTrackingMap, which must be mutable. simulation must be non-null because
     * it is unboxed.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> filterTheTrackings(List<CustomVehicleNodeTrackingDto> allTrackingsWithEtdBetween,
                                                                 final Boolean simulation,
                                                                 final Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap,
                                                                 final List<NodeDto> nodeList, final Map<String, Vehicle> vehicleMap) {

        List<CustomVehicleNodeTrackingDto> tmpTrackings = new ArrayList<>();
        for (CustomVehicleNodeTrackingDto tmpDto : allTrackingsWithEtdBetween) {
            // Membership relies on NodeDto equality and scans nodeList once per tracking.
            if (nodeList.contains(tmpDto.getCurrentTrackingDto().getNode())) {
                tmpTrackings.add(tmpDto);
            }
        }

        List<CustomVehicleNodeTrackingDto> unclosedTrackings = tmpTrackings;
        // In simulation the progress timestamps are ignored, so no VEHICLE_ALREADY_* or
        // no-next-stop reasons are recorded by that step.
        if (!simulation) {
            unclosedTrackings = removeClosedTripAndHubOutTrackings(tmpTrackings, trackingIdUnallocatedTrackingMap);
        }

        // A copy is kept from before last-stop removal so the two lists can be compared. Any
        // tracking in the copy but missing afterwards was a trip's last stop, matched by
        // CustomVehicleNodeTrackingDto equality.
        List<CustomVehicleNodeTrackingDto> beforeLastPitstop = new ArrayList<>();
        beforeLastPitstop.addAll(unclosedTrackings);
        List<CustomVehicleNodeTrackingDto> afterRemovalOfLastPitstop = removeLastTrackings(unclosedTrackings);

        List<CustomVehicleNodeTrackingDto> afterLastPitstop = new ArrayList<>();
        afterLastPitstop.addAll(afterRemovalOfLastPitstop);

        for (CustomVehicleNodeTrackingDto customVehicleNodeTrackingDto : beforeLastPitstop) {
            if (!afterLastPitstop.contains(customVehicleNodeTrackingDto)) {
                VehicleNodeTrackingDto currTracking = customVehicleNodeTrackingDto.getCurrentTrackingDto();
                UnallocatedTrackingsLog unallocatedTrackingsLog = trackingIdUnallocatedTrackingMap.get(currTracking.getId());
                // An entry that already exists for the id, for example one supplied by the caller,
                // keeps its reason instead of becoming LAST_PITSTOP.
                if (unallocatedTrackingsLog == null) {
                    unallocatedTrackingsLog = new UnallocatedTrackingsLog(currTracking, AllocationMissedReasons.LAST_PITSTOP);
                    trackingIdUnallocatedTrackingMap.put(currTracking.getId(), unallocatedTrackingsLog);
                }
            }
        }

        final List<CustomVehicleNodeTrackingDto> eligibleTrackings = removeIneligibleTrackings(
                afterRemovalOfLastPitstop, trackingIdUnallocatedTrackingMap);

        return filterFirstNodeTrips(eligibleTrackings, trackingIdUnallocatedTrackingMap, vehicleMap);
    }

    /**
     * Applies only to trackings that isHubOutDetectedFromClientWareHouse flags. Each node's
     * threshold comes from the FIRST_PITSTOP_MIN_TAT_FOR_EXCLUSION_IN_MILLIS node params. An empty
     * input returns a new empty list without loading params.
     */
    private List<CustomVehicleNodeTrackingDto> filterFirstNodeTrips(List<CustomVehicleNodeTrackingDto> trackings,
            Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap, Map<String, Vehicle> vehicleMap) {

        if (CollectionUtils.isEmpty(trackings)) {
            return new ArrayList<>();
        }

        final List<CustomVehicleNodeTrackingDto> retVal = new ArrayList<>();
        final List<NodeParam> nodeParams = nodeParamService.getByParam(NodeParamName.FIRST_PITSTOP_MIN_TAT_FOR_EXCLUSION_IN_MILLIS);
        Map<Long, String> hubIdToParamValueMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(nodeParams)) {
            // toMap throws if two params share a node id. That happens outside the per-tracking
            // try, so it ends the whole filter call.
            hubIdToParamValueMap = nodeParams.stream()
                    .collect(Collectors.toMap(NodeParam::getNodeId, NodeParam::getValue));
        }

        for (final CustomVehicleNodeTrackingDto tracking : trackings) {
            boolean eligleForAllocation = true;
            // Any exception while checking one tracking, such as a non-numeric param value, is
            // logged and leaves that tracking eligible, since the flag starts true.
            try {
                if (isHubOutDetectedFromClientWareHouse(tracking)) {
                    final ClientWarehouse cwh = clientWarehouseService.getById(tracking.getPreviousTrackingDto().getNodeId());
                    eligleForAllocation = checkIfTrackingIsEligibleForAllocation(trackingIdUnallocatedTrackingMap, tracking, cwh,
                            vehicleMap, hubIdToParamValueMap);
                }
            } catch (Exception e) {
                log.error("Exception {}", e);
            }

            if (eligleForAllocation) {
                retVal.add(tracking);
            }
        }

        return retVal;
    }

    /**
     * True only when the vehicle has neither an actual nor a manual in-time at this pitstop, and
     * the trip status is set and is not RUNNING. The previous stop must also exist, have sequence
     * 0, be a CLIENT_WAREHOUSE and have no actual out-time.
     */
    private boolean isHubOutDetectedFromClientWareHouse(final CustomVehicleNodeTrackingDto tracking) {
        return tracking.getCurrentTrackingDto().getActualInTimestamp() == null
                && tracking.getCurrentTrackingDto().getManualInTimestamp() == null
                && tracking.getCurrentTrackingDto().getTripStatus() != null
                && tracking.getCurrentTrackingDto().getTripStatus() != TripStatus.RUNNING
                && tracking.getPreviousTrackingDto() != null
                && tracking.getPreviousTrackingDto().getStopSequence() == 0
                && tracking.getPreviousTrackingDto().getNodeType() == NodeType.CLIENT_WAREHOUSE
                && tracking.getPreviousTrackingDto().getActualOutTimestamp() == null;
    }

    /**
     * A null warehouse, or one with accuracy other than MEDIUM or PERFECT, leaves the tracking
     * eligible. Otherwise the tracking is excluded with TRIP_NOT_STARTED_FROM_CWH when the hop's
     * delta millis from the warehouse to this pitstop is strictly greater than the threshold. With
     * the default 5,400,000 ms, a 7,200,000 ms hop is excluded, while a 3,600,000 ms hop or
     * exactly 5,400,000 ms stays eligible.
     */
    private boolean checkIfTrackingIsEligibleForAllocation(
            final Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap,
            final CustomVehicleNodeTrackingDto tracking,
            final ClientWarehouse cwh,
            final Map<String, Vehicle> vehicleMap,
            final Map<Long, String> hubIdToParamValueMap) {
        Boolean eligleForAllocation = true;
        final List<ClientWareHouseLocationAccuracy> allowedAccuracies =
                Arrays.asList(ClientWareHouseLocationAccuracy.MEDIUM, ClientWareHouseLocationAccuracy.PERFECT);

        if (cwh != null && allowedAccuracies.contains(cwh.getLocationAccuracyNew())) {
            final HopPolylineDto hopPolylineDto = hopPolylineService.getHopPolyline(
                    new NodeDto(tracking.getPreviousTrackingDto().getNodeId(), tracking.getPreviousTrackingDto().getNodeType()),
                    new NodeDto(tracking.getCurrentTrackingDto().getNodeId(), tracking.getCurrentTrackingDto().getNodeType()), true);

            // The default is 90 * 60 * 1000 = 5,400,000 ms. A param value is parsed as a long of
            // millis, and a non-numeric value throws and is caught by the caller.
            final Long firstPitstopMinTatForExclusion = hubIdToParamValueMap
                    .containsKey(tracking.getCurrentTrackingDto().getNodeId())
                    ? Long.parseLong(hubIdToParamValueMap.get(tracking.getCurrentTrackingDto().getNodeId()))
                    : 90 * 60 * 1000L;
            // A vehicle number missing from vehicleMap passes a null vehicle type to
            // getDeltaMillis.
            final Vehicle vehicle = vehicleMap.get(tracking.getCurrentTrackingDto().getVehicleNumber());

            if (hopPolylineDto != null
                    && hopPolylineDto.getDeltaMillis(vehicle == null ? null : vehicle.getVehicleType()) > firstPitstopMinTatForExclusion) {
                // This local named log hides the class logger within the block.
                UnallocatedTrackingsLog log =
                        trackingIdUnallocatedTrackingMap.get(tracking.getCurrentTrackingDto().getId());
                if (log == null) {
                    log = new UnallocatedTrackingsLog(tracking.getCurrentTrackingDto(),
                            AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH);
                    trackingIdUnallocatedTrackingMap.put(tracking.getCurrentTrackingDto().getId(), log);
                }
                eligleForAllocation = false;
            }
        }

        return eligleForAllocation;
    }

    /**
     * Client code MTRF is tested first, so an MTRF tracking on a maintenance trip is recorded as
     * MTRF_VEHICLE. Both comparisons call equals on the constant, so a null client code or duty
     * type just falls through to the kept branch.
     */
    private List<CustomVehicleNodeTrackingDto> removeIneligibleTrackings(List<CustomVehicleNodeTrackingDto> trackings,
                                                                         Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap) {

        if (CollectionUtils.isEmpty(trackings)) {
            return new ArrayList<>();
        }

        final List<CustomVehicleNodeTrackingDto> retVal = new ArrayList<>();
        for (final CustomVehicleNodeTrackingDto tracking : trackings) {
            if ("MTRF".equals(tracking.getCurrentTrackingDto().getClientCode())) {
                UnallocatedTrackingsLog log = trackingIdUnallocatedTrackingMap.get(tracking.getCurrentTrackingDto().getId());
                if (log == null) {
                    log = new UnallocatedTrackingsLog(tracking.getCurrentTrackingDto(), AllocationMissedReasons.MTRF_VEHICLE);
                    trackingIdUnallocatedTrackingMap.put(tracking.getCurrentTrackingDto().getId(), log);
                }
            } else if (VehicleDutyType.MAINTENANCE_TRIP.equals((tracking.getCurrentTrackingDto().getVehicleDutyType()))) {
                UnallocatedTrackingsLog log = trackingIdUnallocatedTrackingMap.get(tracking.getCurrentTrackingDto().getId());
                if (log == null) {
                    log = new UnallocatedTrackingsLog(tracking.getCurrentTrackingDto(), AllocationMissedReasons.MAINTENANCE_TRIP);
                    trackingIdUnallocatedTrackingMap.put(tracking.getCurrentTrackingDto().getId(), log);
                }
            } else {
                retVal.add(tracking);
            }
        }

        return retVal;
    }

    /**
     * The first matching case wins. A tracking is kept when the current stop has no actual
     * out-time and a next stop exists without an actual in-time. If the next stop has an in-time,
     * it is VEHICLE_ALREADY_REACHED_NEXT_LOCATION; otherwise a current out-time gives
     * VEHICLE_ALREADY_LEFT_PITSTOP. The only remaining case, no out-time and no next stop, gives
     * LAST_PITSTOP.
     */
    private List<CustomVehicleNodeTrackingDto> removeClosedTripAndHubOutTrackings(List<CustomVehicleNodeTrackingDto> trackingDtoList,
            Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap) {
        List<CustomVehicleNodeTrackingDto> nonHubOutTrackings = new ArrayList<>();
        trackingDtoList.forEach(customVehicleNodeTrackingDto -> {
            if (null == customVehicleNodeTrackingDto.getCurrentTrackingDto().getActualOutTimestamp()
                    && null != customVehicleNodeTrackingDto.getNextTrackingDto()
                    && null == customVehicleNodeTrackingDto.getNextTrackingDto().getActualInTimestamp()) {
                nonHubOutTrackings.add(customVehicleNodeTrackingDto);
            } else if (null != customVehicleNodeTrackingDto.getNextTrackingDto()
                    && null != customVehicleNodeTrackingDto.getNextTrackingDto().getActualInTimestamp()) {
                unallocatedTrackingLogService.logUnallocatedTracking(trackingIdUnallocatedTrackingMap,
                        customVehicleNodeTrackingDto, AllocationMissedReasons.VEHICLE_ALREADY_REACHED_NEXT_LOCATION);
            } else if (null != customVehicleNodeTrackingDto.getCurrentTrackingDto().getActualOutTimestamp()) {
                unallocatedTrackingLogService.logUnallocatedTracking(trackingIdUnallocatedTrackingMap,
                        customVehicleNodeTrackingDto, AllocationMissedReasons.VEHICLE_ALREADY_LEFT_PITSTOP);
            } else {
                unallocatedTrackingLogService.logUnallocatedTracking(trackingIdUnallocatedTrackingMap,
                        customVehicleNodeTrackingDto, AllocationMissedReasons.LAST_PITSTOP);
            }
        });
        return nonHubOutTrackings;
    }

    /**
     * Wraps removeLastTracking and logs the ids that survive.
     */
    private List<CustomVehicleNodeTrackingDto> removeLastTrackings(List<CustomVehicleNodeTrackingDto> unallocatedTrackings) {
        List<CustomVehicleNodeTrackingDto> finalUnallocatedTrackings =
                removeLastTracking(unallocatedTrackings);
        List<Long> finalTrackingIds = new ArrayList<>();
        finalUnallocatedTrackings.forEach(customVehicleNodeTrackingDto -> finalTrackingIds
                .add(customVehicleNodeTrackingDto.getCurrentTrackingDto().getId()));
        log.info("AUTO-ALLOCATION: final trackings list = {}", finalTrackingIds);
        return finalUnallocatedTrackings;
    }

    private List<CustomVehicleNodeTrackingDto> removeLastTracking(List<CustomVehicleNodeTrackingDto> unallocatedTrackings) {

        List<CustomVehicleNodeTrackingDto> retVal = new ArrayList<>();
        for (CustomVehicleNodeTrackingDto dto : unallocatedTrackings) {
            final VehicleNodeTrackingDto currDto = dto.getCurrentTrackingDto();
            // Compares boxed values with equals. For a trip with maxSequence 4, the tracking at
            // stop 4 is dropped and stops below it are kept.
            if (currDto.getStopSequence().equals(currDto.getMaxSequence())) {
                // The last stop of the trip is skipped.
                continue;
            }
            retVal.add(dto);
        }
        return retVal;
    }

    /**
     * Fills the caller's two output lists. A tracking with any pilots always goes into
     * allocatedTrackings and may also go into unAllocatedTrackings when its crew is incomplete, so
     * the lists can overlap. An empty or null association map sends every filtered tracking to
     * unAllocatedTrackings.
     */
    @Override
    public void splitIntoAllocatedAndUnallocated(final List<CustomVehicleNodeTrackingDto> filteredTrackings,
                                                 final List<CustomVehicleNodeTrackingDto> allocatedTrackings,
                                                 final List<CustomVehicleNodeTrackingDto> unAllocatedTrackings,
                                                 final Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
                                                 final Map<String, Vehicle> vehicleMap) {
        final List<Long> allPitstopTrackingIds = new ArrayList<>();
        for (CustomVehicleNodeTrackingDto tmpDto : filteredTrackings) {
            allPitstopTrackingIds.add(tmpDto.getCurrentTrackingDto().getId());
        }
        Map<Long, List<BasicPilotInfoDTO>> trackingToPilotAssociationMap =
                pilotAvailabilityService.getAllocatedTrackings(allPitstopTrackingIds);

        if (CollectionUtils.isEmpty(trackingToPilotAssociationMap)) {
            unAllocatedTrackings.addAll(filteredTrackings);
            return;
        } else {
            for (CustomVehicleNodeTrackingDto trackingDto : filteredTrackings) {
                // A missing or empty pilot list for the tracking id counts as not allocated at
                // all.
                if (CollectionUtils.isEmpty(trackingToPilotAssociationMap.get(trackingDto.getCurrentTrackingDto().getId()))) {
                    unAllocatedTrackings.add(trackingDto);
                } else {
                    List<BasicPilotInfoDTO> pilotsOnTrackingId = trackingToPilotAssociationMap.get(trackingDto.getCurrentTrackingDto().getId());
                    boolean doubleDriverRequiredOnThisRoute = false;
                    // Without a next tracking there is no route to evaluate, so the double-driver
                    // requirement stays false.
                    if (trackingDto.getNextTrackingDto() != null) {
                        doubleDriverRequiredOnThisRoute = doubleDriverService.isDoubleDriverRequired(doubleDriverPairMap,
                                new NodeDto(trackingDto.getCurrentTrackingDto()),
                                new NodeDto(trackingDto.getNextTrackingDto()), trackingDto, vehicleMap, null, SimulatorMode.LIVE_ALLOCATION.name());
                    }
                    // This runs before the add below, so a tracking with an incomplete crew is
                    // placed in both lists.
                    updateUnallocatedTrackings(doubleDriverRequiredOnThisRoute, pilotsOnTrackingId, unAllocatedTrackings, trackingDto);
                    allocatedTrackings.add(trackingDto);
                }
            }
        }
    }

    /**
     * Pilots whose role is not DRY_RUN count as driving, and any PRIMARY is noted. A single-driver
     * route is incomplete without a PRIMARY. A double-driver route is incomplete with fewer than
     * two driving pilots, whether or not a PRIMARY exists. For example, PRIMARY plus DRY_RUN gives
     * a count of 1, so a double-driver route is added while a single-driver route is not.
     */
    private void updateUnallocatedTrackings(final Boolean doubleDriverRequiredOnThisRoute,
                                            final List<BasicPilotInfoDTO> pilotsOnTrackingId,
                                            final List<CustomVehicleNodeTrackingDto> unAllocatedTrackings,
                                            final CustomVehicleNodeTrackingDto trackingDto) {
        Integer drivingPilotCount = 0;
        Boolean primaryDriverExists = false;
        for (BasicPilotInfoDTO pilot : pilotsOnTrackingId) {
            if (!pilot.getPilotRole().equals(PilotRole.DRY_RUN)) {
                drivingPilotCount++;
            }
            if (pilot.getPilotRole().equals(PilotRole.PRIMARY)) {
                primaryDriverExists = true;
            }
        }

        if ((!primaryDriverExists && !doubleDriverRequiredOnThisRoute) || (doubleDriverRequiredOnThisRoute && drivingPilotCount < 2)) {
            unAllocatedTrackings.add(trackingDto);
        }
    }

    /**
     * Sorts the given list in place and returns it, and an empty or null input returns a new empty
     * list. ETDs are truncated to whole epoch minutes, so 10:00:10 and 10:00:50 tie and ETA
     * decides, while 10:00:50 and 10:01:05 are ordered by ETD.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> sortTrackings(List<CustomVehicleNodeTrackingDto> trackings) {
        if (CollectionUtils.isEmpty(trackings)) {
            return new ArrayList<>();
        }
        trackings.sort((t1, t2) -> {
            if ((t1.getCurrentTrackingDto().getEtd().getMillis() / 60000) == (t2.getCurrentTrackingDto().getEtd().getMillis() / 60000)) {
                return t1.getCurrentTrackingDto().getEta().compareTo(t2.getCurrentTrackingDto().getEta());
            }
            return t1.getCurrentTrackingDto().getEtd().compareTo(t2.getCurrentTrackingDto().getEtd());
        });
        return trackings;
    }

    /**
     * Sorts the id list in place, comparing each pair of ids through the trackings they map to in
     * trackingDtoMap.
     */
    @Override
    public List<Long> sortTrackingsByPriority(List<Long> vntIds, Map<Long, CustomVehicleNodeTrackingDto> trackingDtoMap) {
        if (CollectionUtils.isEmpty(vntIds)) {
            return new ArrayList<>();
        }
        vntIds.sort((v1, v2) -> compareTrackings(trackingDtoMap.get(v1), trackingDtoMap.get(v2)));
        return vntIds;
    }

    /**
     * Same in-place ordering as the id overload, applied directly to the trackings.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> sortTrackingsByPriority(List<CustomVehicleNodeTrackingDto> trackings) {
        if (CollectionUtils.isEmpty(trackings)) {
            return new ArrayList<>();
        }
        trackings.sort(this::compareTrackings);
        return trackings;
    }

    /**
     * A lower client priority value sorts first. Ties on priority fall back to the ETD-minute and
     * ETA rule used by sortTrackings. The priority values must be non-null because equals is
     * called on the first.
     */
    private Integer compareTrackings(CustomVehicleNodeTrackingDto t1, CustomVehicleNodeTrackingDto t2) {
        Integer priorityT1 = CustomVehicleNodeTrackingDto.getClientPriority(t1);
        Integer priorityT2 = CustomVehicleNodeTrackingDto.getClientPriority(t2);
        // Uses equals rather than == because the priorities are boxed Integers.
        if (!priorityT1.equals(priorityT2)) {
            return priorityT1.compareTo(priorityT2);
        }
        if ((t1.getCurrentTrackingDto().getEtd().getMillis() / 60000)
                == (t2.getCurrentTrackingDto().getEtd().getMillis() / 60000)) {
            return t1.getCurrentTrackingDto().getEta().compareTo(t2.getCurrentTrackingDto().getEta());
        }
        return t1.getCurrentTrackingDto().getEtd().compareTo(t2.getCurrentTrackingDto().getEtd());
    }

    /**
     * Keeps only trackings for which compareTrackings(baseTracking, x) returns exactly 1, meaning
     * the ordering places baseTracking after them.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> fetchTrackingsWithHigherPriority(List<CustomVehicleNodeTrackingDto> trackingDtos, CustomVehicleNodeTrackingDto baseTracking) {
        if (CollectionUtils.isEmpty(trackingDtos)) {
            return new ArrayList<>();
        }
        return trackingDtos.stream().filter(x -> compareTrackings(baseTracking, x).equals(1)).collect(Collectors.toList());
    }

    /**
     * Returns a new list holding the allocated trackings first, then the demand trackings. An
     * empty list is returned only when both inputs are empty or null, and either one alone may be
     * null.
     */
    @Override
    public List<CustomVehicleNodeTrackingDto> fetchTrackingsWithLowerPriority(List<CustomVehicleNodeTrackingDto> trackingDtos, CustomVehicleNodeTrackingDto baseTracking,
                                                                              List<CustomVehicleNodeTrackingDto> demandTrackings,
                                                                              Map<Long, PilotManagementTripDto> trackingIdMatchListMap) {
        if (CollectionUtils.isEmpty(trackingDtos) && CollectionUtils.isEmpty(demandTrackings)) {
            return new ArrayList<>();
        }
        // Allocated trackings are kept when compareTrackings(baseTracking, x) returns exactly -1,
        // meaning the ordering places them after baseTracking.
        List<CustomVehicleNodeTrackingDto> lowerPriorityAllocatedTrackings = trackingDtos == null ? new ArrayList<>() : trackingDtos.stream().filter(x -> compareTrackings(baseTracking, x).equals(-1)).collect(Collectors.toList());
        // Demand trackings must pass the same -1 test and must also have an entry in
        // trackingIdMatchListMap for their tracking id.
        List<CustomVehicleNodeTrackingDto> lowerPriorityDemandTrackings = demandTrackings == null ? new ArrayList<>() : demandTrackings.stream().filter(x -> trackingIdMatchListMap.get(x.getCurrentTrackingDto().getId()) != null && compareTrackings(baseTracking, x).equals(-1)).collect(Collectors.toList());
        lowerPriorityAllocatedTrackings.addAll(lowerPriorityDemandTrackings);
        return lowerPriorityAllocatedTrackings;
    }
}
