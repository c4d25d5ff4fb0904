/*
 * Declares a contract of method signatures only, so every behaviour lives in implementing classes.
 * The types show how data moves: a supply pool maps each NodeDto to a HomeAwayList, trackings are
 * grouped in a two-level NodeDto-to-NodeDto map of CustomVehicleNodeTrackingDto lists, and results
 * build up in Long-keyed maps of PilotManagementTripDto, BasicPilotInfoDTO lists and
 * AutoAllocationDto. Many methods return void and take both a map and its copy, so callers share
 * these mutable maps across calls and see results only through the arguments or through side
 * effects.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AutoAllocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.RequiredPilotsDetail;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.model.mongo.AutoAllocationFinalStatistics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * There are no default methods, so an implementing class must supply every signature, including
 * both getNewVehicleNodeTrackings overloads.
 */
public interface PilotAllocationService {

    /**
     * The result's element type, PilotCacheObject, is the same one autoAllocateAllPilots,
     * matchDemandAndSupplyVersion2 and populatePilotToInMemoryStateMap accept, so this output can
     * feed those calls.
     */
    List<PilotCacheObject> getPilotStatesForSupplyPool(DateTime shiftDate);

    /**
     * The result has the exact nested shape that autoAllocateAllPilots takes as trackingPoolMap
     * and trackingPoolCopy, and that PriorityMatchingService takes as its two pools.
     */
    Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> getTrackingPoolMap(List<CustomVehicleNodeTrackingDto> trackingDtos);

    /**
     * This overload differs from the other getNewVehicleNodeTrackings only by the leading String
     * runId, the same kind of id the save and log methods take.
     */
    List<VehicleNodeTrackingDto> getNewVehicleNodeTrackings(String runId, List<Long> vehicleNodeTrackingIds);

    /**
     * The returned map has the type that the other methods call matchingMap or matchListMap, which
     * the save and print methods later accept. isFirstRun and isDryRun are boxed Boolean values,
     * so either may be null, and unboxing a null throws NullPointerException.
     */
    Map<Long, PilotManagementTripDto> autoAllocateAllPilots(
            List<CustomVehicleNodeTrackingDto> trackings,
            Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolMap,
            Map<NodeDto, HomeAwayList> supplyPoolCopy,
            Boolean isFirstRun,
            Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
            Map<Long, AutoAllocationDto> autoAllocationMap,
            Map<Long, UnallocatedTrackingsLog> unallocatedLogs,
            Boolean isDryRun,
            Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolCopy,
            Map<String, List<DoubleDriverPair>> eligibleDoublePairs,
            Map<String, Vehicle> vehicles,
            Map<Long, List<NodeDto>> destinationMap,
            PilotAutoAllocationParamsDto params,
            List<CustomVehicleNodeTrackingDto> allTrackings,
            List<PilotCacheObject> pilotCacheObjects);

    /**
     * It returns BasicPilotInfoDTO, the element type stored under each Long key of the
     * allocatedPilots maps, so its result can be placed straight into one of them.
     */
    List<BasicPilotInfoDTO> getBasicPilotInfoDTOs(List<PilotStateDTO> states, RequiredPilotsDetail requiredPilots, Boolean isDoubleDriver);

    /**
     * It takes a list of Long ids and a map from Long to String, and returns a new List<Long>, so
     * the caller gets its answer from the return value.
     */
    List<Long> deallocateTheBreachedTrackings(List<Long> breachedTrackings, Map<Long, String> breachReasons);

    /**
     * This returns void, so any result reaches the caller only by changing the arguments, such as
     * the four PilotStateDTO lists or the maps, or through other side effects.
     */
    void getPilotPoolForTracking(Map<NodeDto, HomeAwayList> supplyPoolCopy,
            CustomVehicleNodeTrackingDto tracking,
            NodeDto source,
            NodeDto dest,
            List<PilotStateDTO> homePilots,
            List<PilotStateDTO> awayPilots,
            List<PilotStateDTO> shiftPilots,
            List<PilotStateDTO> availablePilots,
            Map<Long, PilotManagementTripDto> matchListMap,
            Map<Long, List<NodeDto>> destinationMap,
            Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
            Map<Long, AutoAllocationDto> autoAllocationCopy
    );

    /**
     * It reduces a pilot state, a PilotRole and a tracking to a single NodeDto.
     */
    NodeDto getNodeDtoFromTrackingDto(PilotStateDTO pilotStateDTO, PilotRole pilotRole, CustomVehicleNodeTrackingDto tracking);

    /**
     * It takes a supply pool shaped like the one autoAllocateAllPilots receives, plus two nodes,
     * and returns a flat list of pilot states.
     */
    List<PilotStateDTO> getPilotsFromSupplyPoolAtNodeForNode(Map<NodeDto, HomeAwayList> supplyPool, NodeDto sourceNode, NodeDto node);

    /**
     * The return type is a single Long rather than a list, so any chosen pilots can reach the
     * caller only through the list or map arguments. isFirstTracking and isDoubleDriver are boxed
     * and may be null.
     */
    Long getEligiblePilotsFromSuppliedPool(
            List<PilotStateDTO> homePilots, List<PilotStateDTO> awayPilots,
            List<PilotStateDTO> shiftPilots, List<PilotStateDTO> unplannedPilots,
            int requiredCount, DateTime etd,
            Map<Long, AutoAllocationDto> autoAllocationMap,
            VehicleNodeTrackingDto previousTracking,
            VehicleNodeTrackingDto currentTracking,
            Boolean isFirstTracking,
            PilotAutoAllocationParamsDto params,
            Boolean isDoubleDriver
    );

    /**
     * Alongside the four pools, it takes the selectedPilots and pilotsFromSamePool lists and
     * returns only a Long, so any pilots picked have to come back through those lists.
     */
    Long getEligiblePilotsByETDShift(Long currentShiftId, VehicleNodeTrackingDto previousTracking,
            VehicleNodeTrackingDto currentTracking, int count, List<PilotStateDTO> homePilots,
            List<PilotStateDTO> awayPilots, List<PilotStateDTO> shiftPilots, List<PilotStateDTO> unplannedPilots,
            List<PilotStateDTO> selectedPilots, List<PilotStateDTO> pilotsFromSamePool, PilotAutoAllocationParamsDto params,
            Map<Long, AutoAllocationDto> autoAllocationMap, NodeDto pseudoShiftEligibleNode);

    /**
     * Here isFirstTracking and isDoubleDriver are primitive. A caller that forwards the boxed
     * flags from getEligiblePilotsFromSuppliedPool unboxes them, and a null value throws
     * NullPointerException.
     */
    boolean checkForPilotEligibility(PilotStateDTO pilot, VehicleNodeTrackingDto previousTracking, VehicleNodeTrackingDto currentTracking,
            PilotAutoAllocationParamsDto params, boolean isFirstTracking, boolean isDoubleDriver, Map<Long, AutoAllocationDto> autoAllocationMap);

    /**
     * It reads the matching map and the allocatedPilots map for one tracking and returns a list,
     * with the same element type as the allocatedPilots values.
     */
    List<BasicPilotInfoDTO> getPilotsAllocatedOnTracking(Map<Long, PilotManagementTripDto> matchingMap, Map<Long, List<BasicPilotInfoDTO>> allocatedPilots, VehicleNodeTrackingDto tracking);

    /**
     * Besides the two maps taken by getPilotsAllocatedOnTracking, it takes the AutoAllocationDto
     * map and the Long-to-NodeDto-list destination map, and it returns a single NodeDto.
     */
    NodeDto getDestinationNodeForTracking(Map<Long, PilotManagementTripDto> matchingMap, Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
            Map<Long, AutoAllocationDto> autoAllocationMap, Map<Long, List<NodeDto>> destinationMap, CustomVehicleNodeTrackingDto tracking);

    /**
     * This takes each state as a pair, autoAllocationMap with autoAllocationCopy and supplyPool
     * with supplyPoolCopy, and returns void, so every effect has to land in those maps or in the
     * other mutable arguments.
     */
    void allocateSelectedPilots(PilotRole type, Map<Long, AutoAllocationDto> autoAllocationMap, Map<Long, AutoAllocationDto> autoAllocationCopy, Map<NodeDto, HomeAwayList> supplyPool,
            Map<NodeDto, HomeAwayList> supplyPoolCopy, List<PilotStateDTO> sourceNext3Pilot, Map<Long, PilotManagementTripDto> matchListMap,
            Map<Long, List<BasicPilotInfoDTO>> allocatedPilots, RequiredPilotsDetail requiredPilots, boolean isDoubleDriverPair, Long shiftId,
            List<NodeDto> destinationHubs, PilotAutoAllocationParamsDto params, CustomVehicleNodeTrackingDto tracking);

    /**
     * This takes the same map-and-copy pairs as allocateSelectedPilots, plus a new DateTime, for a
     * single pilot and role.
     */
    void syncInMemoryStateMapAndSupplyPoolAux(PilotStateDTO pilotState, PilotRole role, Map<Long, AutoAllocationDto> autoAllocationMap,
            Map<Long, AutoAllocationDto> autoAllocationCopy, Map<NodeDto, HomeAwayList> supplyPool, Map<NodeDto, HomeAwayList> supplyPoolCopy,
            DateTime newEtd, PilotAutoAllocationParamsDto params, CustomVehicleNodeTrackingDto tracking
    );

    /**
     * Its updatedState argument has the AutoAllocationDto map type, and since the method returns
     * void, that map is where its effect must appear.
     */
    void syncPilotToInMemoryStateMap(PilotStateDTO selectedPilot, Map<Long, AutoAllocationDto> updatedState, NodeDto destinationNode, Long shiftId, boolean isDoubleDriverPair);

    /**
     * It combines the locked allocations, the tracking, a boxed double-driver flag and the trip
     * map into a single RequiredPilotsDetail.
     */
    RequiredPilotsDetail getRequiredPilotSpecifications(Map<Long, List<BasicPilotInfoDTO>> lockedList, CustomVehicleNodeTrackingDto tracking,
            Boolean isDoubleDriver, Map<Long, PilotManagementTripDto> pilotManagementTripDtoMap);

    /**
     * It builds one PilotManagementTripDto from a first and a last tracking plus the
     * required-pilot detail.
     */
    PilotManagementTripDto getPilotManagementDto(VehicleNodeTrackingDto first, VehicleNodeTrackingDto last, RequiredPilotsDetail requiredPilots);

    /**
     * It takes the final matching map, the dry-run requests grouped by String key, the unallocated
     * logs and a runId, and returns void.
     */
    void saveTheMatchingsInDatabase(Map<Long, PilotManagementTripDto> matchingMap, Map<String, List<PilotDryRunRequestDto>> dryRunRequests, Map<Long, UnallocatedTrackingsLog> unallocatedLogs, String runId);

    /**
     * It takes the same matching and dry-run maps as saveTheMatchingsInDatabase, plus the tracking
     * list and a Long-to-Integer map.
     */
    void printTheLogs(List<CustomVehicleNodeTrackingDto> trackings, Map<Long, Integer> extra, Map<Long, PilotManagementTripDto> matchingMap, Map<String, List<PilotDryRunRequestDto>> dryRunRequests, String runId);

    /**
     * Statistics come in two maps, one keyed by Long and one by String, next to the maps also
     * passed to saveTheMatchingsInDatabase.
     */
    void saveLogsInDatabase(Map<Long, AutoAllocationFinalStatistics> statisticsMap, Map<String, AutoAllocationFinalStatistics> pairsPositionMap, Map<Long, PilotManagementTripDto> matchingMap, Map<String, List<PilotDryRunRequestDto>> dryRunRequests, Map<Long, UnallocatedTrackingsLog> unallocatedLogs, String runId);

    /**
     * The boolean result lets a caller gate a step on it; the inputs are the current maps, a
     * candidate pilot list and one tracking.
     */
    boolean validateAllocation(Map<Long, PilotManagementTripDto> matchingMap, Map<Long, List<BasicPilotInfoDTO>> allocated, List<PilotStateDTO> pilots, VehicleNodeTrackingDto tracking, boolean isDoubleDriver);

    /**
     * This returns void, so it changes matchListMap or baseAllocationCopy in place to record the
     * selected pilots between the first and last tracking.
     */
    void updateMatchListMap(Map<Long, PilotManagementTripDto> matchListMap, Map<Long, List<BasicPilotInfoDTO>> baseAllocationCopy, RequiredPilotsDetail requiredSpecifications, VehicleNodeTrackingDto first, VehicleNodeTrackingDto last, List<PilotStateDTO> selectedPilots, boolean isDoubleDriver, Long shiftId, List<NodeDto> pseudoDestinations);

    /**
     * It moves or updates one pilot between a source and a destination node within the supply pool
     * passed in, which must accept changes.
     */
    void syncEntireSupplyPool(PilotStateDTO pilot, NodeDto sourceNode, NodeDto destinationNode, Map<NodeDto, HomeAwayList> supplyPool);

    /**
     * It returns a primitive int computed from the two allocation maps and a vehicle map keyed by
     * String.
     */
    int getExtraSpaceAvailableInVehicle(Map<Long, PilotManagementTripDto> matchingMap, Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
            Map<String, Vehicle> vehicleMap, VehicleNodeTrackingDto tracking);

    /**
     * The input and output share one type, so the result can be passed wherever a supplyPoolCopy
     * is expected.
     */
    Map<NodeDto, HomeAwayList> copySupplyPool(Map<NodeDto, HomeAwayList> pilotMapAtNodes);

    /**
     * The input and output share one type, so the result can serve as the autoAllocationCopy
     * argument of other methods.
     */
    Map<Long, AutoAllocationDto> copyPilotToInMemoryStateMap(Map<Long, AutoAllocationDto> autoAllocationDtoMap);

    /**
     * This returns void, so every outcome must show up in the maps passed in, such as matchingMap,
     * allocated, extraSpaceMap, allocationStatisticsMap and unallocatedLogs.
     */
    void matchDemandAndSupplyVersion2(Map<Long, PilotManagementTripDto> matchingMap,
            List<CustomVehicleNodeTrackingDto> trackings,
            Map<NodeDto, HomeAwayList> supplyPool,
            List<NodeDto> nodes,
            Map<String, List<DoubleDriverPair>> doublePairVehicleMap,
            Map<Long, List<BasicPilotInfoDTO>> allocated,
            Map<String, Vehicle> vehicleMap,
            Map<Long, Integer> extraSpaceMap,
            Map<Long, AutoAllocationDto> autoAllocationMap,
            Map<Long, AutoAllocationFinalStatistics> allocationStatisticsMap,
            Map<Long, UnallocatedTrackingsLog> unallocatedLogs,
            PilotAutoAllocationParamsDto params,
            Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolMap,
            Map<Long, List<NodeDto>> destinationMap,
            Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> finalTrackingPoolMap,
            List<NodeDto> pilotPoolingHubs,
            List<PilotCacheObject> pilotCacheObjects);

    /**
     * It fills both AutoAllocationDto maps from the cache objects, so the map and its copy start
     * from the same source.
     */
    void populatePilotToInMemoryStateMap(List<PilotCacheObject> pilotCacheObjects, Map<Long, AutoAllocationDto> autoAllocationMap, Map<Long, AutoAllocationDto> autoAllocationCopy);

    /**
     * This overload takes only tracking ids, with no runId.
     */
    List<VehicleNodeTrackingDto> getNewVehicleNodeTrackings(List<Long> trackingIds);

    /**
     * It takes no arguments, so the node list has to come from state held by the implementation.
     */
    List<NodeDto> getNodeListForAutAllocation();

    /**
     * This is the only method here that takes just a shift id and returns void, so it has to
     * gather all its inputs itself.
     */
    void autoAllocation(Long shiftId);

}
