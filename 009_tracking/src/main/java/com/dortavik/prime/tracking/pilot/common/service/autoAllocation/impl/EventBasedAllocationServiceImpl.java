/*
 * When a pilot's duty is reported at their home pitstop, this service finds the most urgent
 * unallocated vehicle tracking leaving that node within a time window and assigns the pilot to it.
 * It can replace a planned activity the duty already has. allocateVehicleOnDutyReport gathers,
 * filters, splits and sorts the trackings, then compares the best one against the planned
 * activity's start tracking. allocatePilotOnTracking builds the trip with the pilot's role and
 * driving flag, using getBasicPilotInfoDto for the pilot's details. updateAllocation deletes the
 * old activity before saving the new trip pilots. The class holds no state of its own beyond the
 * injected services.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotLookupDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.RequiredPilotsDetail;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationVehicleService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.EventBasedAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.PilotAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class EventBasedAllocationServiceImpl implements EventBasedAllocationService {

    private static final Logger log = LoggerFactory.getLogger(EventBasedAllocationServiceImpl.class);

    @Autowired UserService userService;
    @Autowired ActivityService activityService;
    @Autowired ActivityPlanService activityPlanService;
    @Autowired AllocationVehicleService allocationVehicleService;
    @Autowired PilotAllocationService pilotAllocationService;
    @Autowired DoubleDriverService doubleDriverService;
    @Autowired ActivityDeletionService activityDeletionService;
    @Autowired VehicleTrackingTriggerService vehicleTrackingTriggerService;
    @Autowired PrimePropertyService primePropertyService;
    @Autowired PilotPoolCacheService pilotPoolCacheService;

    /**
     * Returns without changing anything unless the report qualifies, no trackings remain, or the
     * planned activity outranks the best candidate. Otherwise it allocates the reporting pilot to
     * the head of the sorted unallocated trackings.
     */
    @Override public void allocateVehicleOnDutyReport(PilotDuty pilotDuty) {
        PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotDuty.getPilotId(), true);
        // Both conditions must hold: the reporting node is the pilot's cached home node, and the
        // node type is PITSTOP. A report anywhere else leaves allocations untouched.
        if (!pilotDuty.getReportingNodeId().equals(pilotStates.getHomeNode().getNodeId()) || !pilotDuty
                .getReportingNodeType().equals(NodeType.PITSTOP)) {
            return;
        }

        DateTime referenceTime = DateTime.now();
        // look back 30 minutes
        DateTime startTime = referenceTime.minus(1800000L);
        // DateTime.plus(long) adds milliseconds, so the property is read as milliseconds. With the
        // default of 0 the window ends now, and with 3600000 it ends one hour ahead.
        Long autoAllocationWindow = primePropertyService
                .getValueOrDefault(PrimePropertyName.AUTO_ALLOCATION_WINDOW_INTERVAL, 0L, Long.class);
        DateTime endTime = referenceTime.plus(autoAllocationWindow);
        //If already allocated activity ETA with this node is present then check that activity.

        PilotActivity allocatedActivity = activityService
                .findFirstActivityByDutyIdAndStartNodeAndStatus(pilotDuty.getId(), pilotDuty.getReportingNode(),
                        ActivityStatus.PLANNED);
        // The planned activity's expected start replaces the end of the window whether it is
        // earlier or later. This limits candidates to trackings departing by the time the pilot is
        // already due to leave.
        if (allocatedActivity != null) {
            endTime = allocatedActivity.getExpectedStartTimestamp();
        }

        List<CustomVehicleNodeTrackingDto> hubInTrackings = allocationVehicleService
                .getTrackingsAtNodeWithETDBetween(startTime, endTime, pilotDuty.getReportingNodeId());

        if (CollectionUtils.isEmpty(hubInTrackings)) {
            return;
        }

        Map<String, Vehicle> vehicleMap = allocationVehicleService.getVehicleNumberVehicleMap();
        List<NodeDto> nodeList = pilotAllocationService.getNodeListForAutAllocation();
        // The filtered list replaces the raw one, so every later step sees only trackings that
        // pass the auto-allocation node list and vehicle checks.
        hubInTrackings = allocationVehicleService
                .filterTheTrackings(hubInTrackings, Boolean.FALSE, new HashMap<>(), nodeList, vehicleMap);

        Map<String, List<DoubleDriverPair>> doubleDriverPairMap =
                doubleDriverService.getDoubleDriverPairMap();
        List<CustomVehicleNodeTrackingDto> allocatedTrackings = new ArrayList<>();
        List<CustomVehicleNodeTrackingDto> unAllocatedTrackings = new ArrayList<>();

        // The two empty lists above are outputs of this call: it fills them from hubInTrackings.
        allocationVehicleService
                .splitIntoAllocatedAndUnallocated(hubInTrackings, allocatedTrackings,
                        unAllocatedTrackings, doubleDriverPairMap, vehicleMap);

        // If every tracking in the window already has pilots, there is nothing to take over and
        // the planned activity stays.
        if (CollectionUtils.isEmpty(unAllocatedTrackings)) {
            return;
        }

        // Only the first tracking after sorting is tried, so the order sortTrackings produces
        // decides which vehicle the pilot gets.
        unAllocatedTrackings = allocationVehicleService.sortTrackings(unAllocatedTrackings);

        //Verify that this tracking is more important than already allocated tracking.
        CustomVehicleNodeTrackingDto tracking = unAllocatedTrackings.get(0);

        if (allocatedActivity != null) {
            Long vntId = activityPlanService.getStartTrackingIdForActivityId(allocatedActivity.getId());
            if (vntId != null) {
                CustomVehicleNodeTrackingDto dto = vehicleTrackingTriggerService.getCustomVntForId(vntId);
                // The planned activity is kept if the candidate is its own start tracking, departs
                // later, or has a higher client priority value. Example: planned ETD 10:00,
                // candidate ETD 09:45 with equal priority, so the pilot is reallocated. Candidate
                // ETD 10:15 keeps the plan. If there is no start tracking id or no tracking for
                // it, the candidate wins.
                if (dto != null && (tracking.getCurrentTrackingDto().getId()
                        .equals(dto.getCurrentTrackingDto().getId()) || tracking.getCurrentTrackingDto().getEtd()
                        .isAfter(dto.getCurrentTrackingDto().getEtd()) || CustomVehicleNodeTrackingDto
                        .getClientPriority(tracking) > CustomVehicleNodeTrackingDto.getClientPriority(dto))) {
                    return;
                }
            }
        }

        //allocate pilot on this tracking
        PilotManagementTripDto pilotManagementTripDto =
                allocatePilotOnTracking(tracking, pilotDuty.getPilotId(), doubleDriverPairMap,
                        vehicleMap);

        // A null trip means the pilot's user record was not found, so the planned activity is left
        // as it is.
        if (pilotManagementTripDto != null) {
            updateAllocation(pilotManagementTripDto, allocatedActivity);
        }
    }

    /**
     * The old planned activity is deleted before the new trip pilots are saved. An exception is
     * logged and rethrown, so the caller learns when a failure in updateTripPilots leaves the old
     * activity deleted and no new allocation.
     */
    private void updateAllocation(PilotManagementTripDto pilotManagementTripDto,
            PilotActivity allocatedActivity) {
        try {
            if (allocatedActivity != null) {
                activityDeletionService.deleteThisActivity(allocatedActivity,
                        ActivityMissReason.TRACKING_CHANGED_ON_DUTY_START, null,
                        "Tracking Changed on duty start to " + pilotManagementTripDto
                                .getVehicleNodeTrackingId(), Constants.SYSTEM_USER,
                        new ArrayList<>());
            }
            activityService.updateTripPilots(pilotManagementTripDto, false);
        } catch (Exception e) {
            // The reporting pilot is appended last, after any already assigned partner.
            log.error("Error while changing allocation for pilot {}",
                    pilotManagementTripDto.getPilots().get(pilotManagementTripDto.getPilots().size() - 1)
                            .getId(), e);
            // Wrapping in PrimeException passes the failure to the caller after the log line.
            throw new PrimeException(e);
        }
    }

    /**
     * Builds a one-pilot trip from the current tracking to the next. If a double driver is needed
     * and the outgoing lookup already lists pilots, the new pilot joins them as DOUBLE_DRIVER with
     * no driving requirement. Otherwise the new pilot is a driving PRIMARY.
     */
    private PilotManagementTripDto allocatePilotOnTracking(CustomVehicleNodeTrackingDto trackingDto,
            Long pilotId, Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
            Map<String, Vehicle> vehicleMap) {
        NodeDto sourceNode = trackingDto.getCurrentTrackingDto().getNode();
        NodeDto destinationNode = trackingDto.getNextTrackingDto().getNode();
        Boolean doubleDriverRequired =
                doubleDriverService.isDoubleDriverRequired(doubleDriverPairMap, sourceNode, destinationNode,
                        trackingDto, vehicleMap, null, SimulatorMode.LIVE_ALLOCATION.name());
        PilotRole pilotRole = PilotRole.PRIMARY;
        Boolean isDrivingPilotRequired = Boolean.TRUE;
        List<BasicPilotInfoDTO> allocatedPilots = new ArrayList<>();
        if (doubleDriverRequired) {
            Long trackingId = trackingDto.getCurrentTrackingDto().getId();
            // Only one tracking id is looked up, so only the first lookup entry is read below.
            List<PilotLookupDto> pilotLookupDtoList = activityPlanService.lookupOutgoingPilots(Collections.singletonList(trackingId));
            if (!CollectionUtils.isEmpty(pilotLookupDtoList) && !CollectionUtils
                    .isEmpty(pilotLookupDtoList.get(0).getAssociatedPilots())) {
                pilotRole = PilotRole.DOUBLE_DRIVER;
                isDrivingPilotRequired = Boolean.FALSE;
                allocatedPilots = pilotLookupDtoList.get(0).getAssociatedPilots();
            }
        }

        RequiredPilotsDetail requiredPilotsDetail =
                new RequiredPilotsDetail(1, isDrivingPilotRequired, pilotRole);

        PilotManagementTripDto pilotManagementTripDto = pilotAllocationService
                .getPilotManagementDto(trackingDto.getCurrentTrackingDto(), trackingDto.getNextTrackingDto(),
                        requiredPilotsDetail);

        // The new pilot drives only if no existing pilot is flagged as driving. For example, an
        // empty list or a partner with a false flag makes the new pilot the driver, while a
        // partner flagged TRUE makes the new pilot a non-driver.
        BasicPilotInfoDTO drivingPilot = allocatedPilots.stream()
                .filter(x -> Boolean.TRUE.equals(x.getDrivingPilot())).findAny().orElse(null);
        BasicPilotInfoDTO newPilot = getBasicPilotInfoDto(pilotId, (drivingPilot != null), pilotRole);
        if (newPilot != null) {
            // Existing PRIMARY partners are relabelled so that every pilot on a double-driver trip
            // carries the same DOUBLE_DRIVER role.
            if (pilotRole.equals(PilotRole.DOUBLE_DRIVER)) {
                allocatedPilots.forEach(x -> {
                    if (x.getPilotRole().equals(PilotRole.PRIMARY)) {
                        x.setPilotRole(PilotRole.DOUBLE_DRIVER);
                    }
                });
            }
            // Appending keeps the reporting pilot last, and the error log in updateAllocation
            // depends on that position.
            allocatedPilots.add(newPilot);
            pilotManagementTripDto.setPilots(allocatedPilots);
            return pilotManagementTripDto;
        }
        return null;
    }

    /**
     * Copies contact number, employee code, names and id from the user record, and takes the
     * parent hub from the user's current location. The driving flag is the inverse of
     * isDrivingPilotAllocated, and the pilot is always marked auto-allocated.
     */
    private BasicPilotInfoDTO getBasicPilotInfoDto(Long pilotId, Boolean isDrivingPilotAllocated,
            PilotRole pilotRole) {
        BasicPilotInfoDTO tmpDto = new BasicPilotInfoDTO();
        User user = userService.findById(pilotId);
        // An unknown pilot id yields null, and allocatePilotOnTracking then returns null so no
        // allocation is made.
        if (null == user) {
            return null;
        }
        tmpDto.setContactNo(user.getContactNo());
        tmpDto.setEmpCode(user.getEmpCode());
        tmpDto.setFirstName(user.getFirstName());
        tmpDto.setId(user.getId());
        tmpDto.setLastName(user.getLastName());
        tmpDto.setParentHub(user.getCurrentLocation());
        if (!isDrivingPilotAllocated) {
            tmpDto.setDrivingPilot(true);
        } else {
            tmpDto.setDrivingPilot(false);
        }
        tmpDto.setPilotRole(pilotRole);
        tmpDto.setAutoAllocated(Boolean.TRUE);
        return tmpDto;
    }

}
