/*
 * Checks and reshapes the pilot lists attached to a trip before allocation is saved. Two checks
 * read pilot lists and return a boolean: whether any new pilots exist (plus a driving pilot for a
 * dry run without a trip), and whether exactly two pilots are double drivers.
 * validateAndUpdateAwayPilotOnDryRun sorts the trip's pilots into buckets by role and parent hub,
 * reads cached pilot state from PilotPoolCacheService, and may hand home non-dry-run roles to away
 * dry-run pilots. checkAndUpdateDrivingPilot removes duplicate ids and sets driving flags so that
 * exactly one pilot drives. Several methods change the DTOs passed in rather than copies.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityDeleteReason;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationValidationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AllocationValidationServiceImpl implements AllocationValidationService {

    private static final Logger log = LoggerFactory.getLogger(AllocationValidationServiceImpl.class);

    @Autowired
    ActivityService activityService;

    @Autowired
    VehicleTrackingTriggerService vehicleTrackingTriggerService;

    @Autowired
    HubService hubService;

    /**
     * Supplies cached per-pilot state; its next available timestamp orders the role swap and its
     * home node feeds the route check.
     */
    @Autowired
    PilotPoolCacheService pilotPoolCacheService;

    /**
     * An empty or null newPilots list always gives false. The driving-pilot check on dbPilots runs
     * only when isDryRun is true and the trip is null; every other call with new pilots returns
     * true.
     */
    @Override
    public boolean validateAllocation(PilotManagementTripDto pilotManagementTripDto,
                                      List<BasicPilotInfoDTO> dbPilots,
                                      List<PilotStateDTO> newPilots,
                                      boolean isDryRun) {
        // When the trip is not created, ensure at least one driving pilot is allocated.
        if (CollectionUtils.isEmpty(newPilots)) {
            return false;
        }
        if (isDryRun && null == pilotManagementTripDto) {
            if (CollectionUtils.isEmpty(dbPilots)) {
                return false;
            }
            // Boolean.TRUE.equals treats a null driving flag as not driving, so dbPilots whose
            // flags are all null or false give false.
            BasicPilotInfoDTO basicPilotInfoDTO = dbPilots.stream()
                    .filter(x -> Boolean.TRUE.equals(x.getDrivingPilot()))
                    .findAny()
                    .orElse(null);
            if (basicPilotInfoDTO == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean checkIfDoubleDriversAssignedAreValid(List<BasicPilotInfoDTO> pilots) {
        if (CollectionUtils.isEmpty(pilots)) {
            return false;
        }
        int numDoubleDriversAllocated = 0;
        for(BasicPilotInfoDTO pilot : pilots) {
            if (pilot.getPilotRole() == PilotRole.DOUBLE_DRIVER) {
                numDoubleDriversAllocated++;
            }
        }
        if (numDoubleDriversAllocated == 2) {
            return true;
        }
        return false;
    }

    @Override
    public List<BasicPilotInfoDTO> validateAndUpdateAwayPilotOnDryRun(PilotManagementTripDto pilotManagementTripDto,
                                                                      List<VehicleNodeTrackingDto> vehicleNodeTrackingList)
            throws Exception {
        List<BasicPilotInfoDTO> pilots = pilotManagementTripDto.getPilots();

        if (pilots == null || CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
            return null;
        }
        // The first tracking entry is the trip start; its node id is used as the hub id for the
        // lookup below.
        Long startNodeId = vehicleNodeTrackingList.get(0).getNodeId();
        if (!vehicleNodeTrackingList.get(0).getNodeType().equals(NodeType.PITSTOP)) {
            return pilots;
        }

        Hub startHub = hubService.findByHubId(startNodeId);
        List<String> hubs = new ArrayList<>();

        // Collect the codes of the hubs on the route sequence
        if (!CollectionUtils.isEmpty(pilotManagementTripDto.getRouteSequence())) {
            // Hubs are looked up by node id but only their codes are kept, because parent hubs are
            // compared as codes. The list stays empty when there is no route sequence.
            List<Hub> hubList = hubService.findByHubIdIn(pilotManagementTripDto.getRouteSequence().stream()
                    .map(NodeDto::getNodeId)
                    .collect(Collectors.toList()));
            hubs = hubList.stream().map(Hub::getCode).collect(Collectors.toList());
            log.info("Hubs found: {}", hubs.toString());
        }

        List<BasicPilotInfoDTO> awayDryRunPilots = new ArrayList<>();
        List<BasicPilotInfoDTO> homeNonDryRunPilots = new ArrayList<>();
        List<BasicPilotInfoDTO> remainingPilots = new ArrayList<>();

        // Pilots that are not auto-allocated, or whose parent hub is on the route, go straight to
        // remaining. Example: start hub code A, route codes without B; a DRY_RUN pilot from B is
        // away, a PRIMARY pilot from A is home, and a DRY_RUN pilot from A is remaining.
        for (BasicPilotInfoDTO basicPilotInfoDTO : pilots) {
            // Filter out only the auto allocated pilots
            if (basicPilotInfoDTO.getAutoAllocated() != null && true == basicPilotInfoDTO.getAutoAllocated()) {
                log.info("Pilot: {}, Parent hub: {}", basicPilotInfoDTO.getId(), basicPilotInfoDTO.getParentHub());

                if (!CollectionUtils.isEmpty(pilotManagementTripDto.getRouteSequence()) &&
                        hubs.contains(basicPilotInfoDTO.getParentHub())) {
                    // If the parent hub of the pilot is in the route
                    remainingPilots.add(basicPilotInfoDTO);
                    continue;
                }

                // Check if away dry run pilot exists
                if (basicPilotInfoDTO.getPilotRole().equals(PilotRole.DRY_RUN)
                        && !basicPilotInfoDTO.getParentHub().equals(startHub.getCode())) {
                    awayDryRunPilots.add(basicPilotInfoDTO);
                    continue;
                }
                // Check if a home non dry run pilot exists
                if (!basicPilotInfoDTO.getPilotRole().equals(PilotRole.DRY_RUN)
                        && basicPilotInfoDTO.getParentHub().equals(startHub.getCode())) {
                    homeNonDryRunPilots.add(basicPilotInfoDTO);
                    continue;
                }
                remainingPilots.add(basicPilotInfoDTO);
            }
            else {
                remainingPilots.add(basicPilotInfoDTO);
            }
        }

        // Add the next available timestamp for sorting
        List<Long> pilotIds = pilots.stream().map(UserDto::getId).collect(Collectors.toList());
        Map<Long, PilotCacheObject> pilotStatesMap = pilotPoolCacheService.get(pilotIds, true);

        // Check if dry run pilot of mps trip is set as primary
        boolean mpsAsPrimary = hasNonDryRunPilotWithHomeOnRoute(pilots, pilotStatesMap,
                pilotManagementTripDto.getRouteSequence());

        if (mpsAsPrimary) {
            throw new Exception("MPS Dry Run pilot cannot be set as primary");
        }

        // If both awayDryRun and homeNonDryRun exist then the away dry pilot with the lowest next available
        // timestamp takes the role of the home primary/double driver with the highest one
        if (!CollectionUtils.isEmpty(homeNonDryRunPilots) && !CollectionUtils.isEmpty(awayDryRunPilots)) {
            // Each pilot in the two buckets is expected to have an entry in the cache map; the
            // timestamp is copied onto the DTO so the sort helpers can order by it.
            awayDryRunPilots.forEach(x  ->
                    x.setNextAvailableTimeStamp(pilotStatesMap.get(x.getId()).getNextAvailableTimestamp()));

            homeNonDryRunPilots.forEach(x  ->
                    x.setNextAvailableTimeStamp(pilotStatesMap.get(x.getId()).getNextAvailableTimestamp()));
            // Sort the pilots based on their next available timestamp
            awayDryRunPilots = BasicPilotInfoDTO.sortBasicPilotInfoDTOByNextAvailableTimestamp(awayDryRunPilots);
            homeNonDryRunPilots = BasicPilotInfoDTO
                    .sortBasicPilotInfoDTOByNextAvailableTimestampDescending(homeNonDryRunPilots);

            // Away pilots are sorted ascending and home pilots descending, then paired from the
            // front. Each away pilot takes the role and driving flag of its home partner, and that
            // home pilot is dropped from the result. Example: away a1 (10) and a2 (20), home h1
            // (50): a1 takes h1's role, h1 is removed, and a2 is kept below with its dry-run role.
            while (awayDryRunPilots.size() != 0 && homeNonDryRunPilots.size() != 0) {
                // Take the pilot with the lowest available timestamp
                BasicPilotInfoDTO basicPilotInfoDTO = awayDryRunPilots.get(0);
                basicPilotInfoDTO.setPilotRole(homeNonDryRunPilots.get(0).getPilotRole());
                basicPilotInfoDTO.setDrivingPilot(homeNonDryRunPilots.get(0).getDrivingPilot());
                remainingPilots.add(basicPilotInfoDTO);
                awayDryRunPilots.remove(0);
                homeNonDryRunPilots.remove(0);

                // The reason is overwritten on every pass with the same value, so one swap is
                // enough to mark the trip.
                pilotManagementTripDto.setReason(ActivityDeleteReason.AWAY_DRY_RUN_PILOT_UPDATED_TO_PRIMARY.name());
            }

            // Unpaired pilots keep their roles and are appended after the swapped ones, so the
            // result holds the buckets' original pilots minus the home pilots that were replaced.
            if (!CollectionUtils.isEmpty(awayDryRunPilots)) {
                remainingPilots.addAll(awayDryRunPilots);
            }

            if (!CollectionUtils.isEmpty(homeNonDryRunPilots)) {
                remainingPilots.addAll(homeNonDryRunPilots);
            }

            return remainingPilots;
        }

        // With no swap the original list is returned, and the buckets only served to decide this.
        return pilots;
    }

    /**
     * Looks at the non-dry-run pilots and reports true when any of their cached home node ids is
     * a node on the route sequence. It compares node ids, while the caller's route filter compares
     * hub codes.
     */
    private boolean hasNonDryRunPilotWithHomeOnRoute(List<BasicPilotInfoDTO> pilots,
                                                     Map<Long, PilotCacheObject> pilotStatesMap,
                                                     List<NodeDto> routeSequence) {
        // Dry-run status comes from the DTO role, while the home node comes from the cache, so the
        // DTO's parent hub plays no part here.
        List<BasicPilotInfoDTO> nonDryRunPilots = pilots.stream()
                .filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN))
                .collect(Collectors.toList());

        log.info("Route Sequence: {}", routeSequence);
        if (CollectionUtils.isEmpty(nonDryRunPilots) || CollectionUtils.isEmpty(routeSequence)) {
            return false;
        }

        List<Long> routeSequenceHubIds = routeSequence.stream()
                .map(NodeDto::getNodeId)
                .collect(Collectors.toList());

        List<Long> parentHubIds = nonDryRunPilots.stream()
                .map(x -> pilotStatesMap.get(x.getId()).getHomeNode().getNodeId())
                .collect(Collectors.toList());

        for (Long hubId: parentHubIds) {
            if (routeSequenceHubIds.contains(hubId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<BasicPilotInfoDTO> checkAndUpdateDrivingPilot(List<BasicPilotInfoDTO> pilotsAssociated)
            throws Exception {
        if (CollectionUtils.isEmpty(pilotsAssociated)) {
            return new ArrayList<>();
        }

        List<BasicPilotInfoDTO> primaryPilots = new ArrayList<>();
        List<BasicPilotInfoDTO> doubleDriverPilots = new ArrayList<>();
        List<BasicPilotInfoDTO> dryPilots = new ArrayList<>();

        // The first occurrence of an id wins; later entries with the same id are skipped and do
        // not reach the result.
        List<Long> pilotsFetched = new ArrayList<>(); // to remove duplicate pilot id's while processing

        for (BasicPilotInfoDTO pilotInfoDTO : pilotsAssociated) {

            if (pilotsFetched.contains(pilotInfoDTO.getId())) {
                log.info("Duplicate pilot id found {}", pilotInfoDTO.getId());
                continue;
            }
            pilotsFetched.add(pilotInfoDTO.getId());

            // A null driving flag becomes false before grouping, so the XOR below never sees null.
            // Dry-run pilots are always set to not driving.
            if (null == pilotInfoDTO.getDrivingPilot()) {
                pilotInfoDTO.setDrivingPilot(false);
            }
            if (pilotInfoDTO.getPilotRole().equals(PilotRole.DRY_RUN)) {
                pilotInfoDTO.setDrivingPilot(false);
                dryPilots.add(pilotInfoDTO);
            }
            else if (pilotInfoDTO.getPilotRole().equals(PilotRole.DOUBLE_DRIVER)) {
                doubleDriverPilots.add(pilotInfoDTO);
            }
            else if (pilotInfoDTO.getPilotRole().equals(PilotRole.PRIMARY)){
                primaryPilots.add(pilotInfoDTO);
            }
            else {
                throw new Exception("Unexpected pilot role " + pilotInfoDTO.toString());
            }
        }

        List<BasicPilotInfoDTO> finalPilots = new ArrayList<>();
        // Allowed groups are exactly one primary with no double drivers, or exactly two double
        // drivers with no primary; dry-run pilots may join either. Two primaries, one double
        // driver, or dry-run pilots alone fall through to the final exception.
        if (primaryPilots.size() == 1) {
            if (!CollectionUtils.isEmpty(doubleDriverPilots)) {
                throw new Exception("Cannot have both primary and double driver pilots!!");
            }
            else {
                primaryPilots.get(0).setDrivingPilot(true);
                finalPilots.add(primaryPilots.get(0));
                finalPilots.addAll(dryPilots);
            }
        } else if (doubleDriverPilots.size() == 2){
            if (!CollectionUtils.isEmpty(primaryPilots)) {
                throw new Exception("Cannot have both primary and double driver pilots!!");
            }
            else if (!(doubleDriverPilots.get(0).getDrivingPilot() ^ doubleDriverPilots.get(1).
                    getDrivingPilot())) {
                  doubleDriverPilots.get(0).setDrivingPilot(true);
                  doubleDriverPilots.get(1).setDrivingPilot(false);
            }
            finalPilots.addAll(doubleDriverPilots);
            finalPilots.addAll(dryPilots);
        } else {
            throw new Exception("Not a valid combination of pilot role");
        }
        return finalPilots;
    }
}
