/*
 * Declares the auto-allocation pipeline contract: allocating pilots to trips, building pilot state
 * and a node-keyed supply pool, and finding breached pilot activities tagged with a penalty type.
 * Tracking data moves between methods as a nested map from an origin node to a destination node to
 * a tracking record. Several methods are void and take maps or lists, so any effect they have goes
 * through those arguments or other state. The two breach lookups share the same lookup maps, one
 * starting from an activity list and the other from tracking and pilot id lists.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AutoAllocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface AllocationPipelineService {

    /**
     * Being void, it hands no result back, and it takes the same node-pair tracking map shape as
     * the breach lookups.
     */
    void breachEngine(
            Long pilotId,
            List<Long> pilotActivityIds,
            Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> vehicleTrackingByNodePair,
            PilotAutoAllocationParamsDto params);

    /**
     * The result is keyed by a Long id, with each key mapped to a trip record.
     */
    Map<Long, PilotManagementTripDto> allocatePilots(PilotAutoAllocationParamsDto params);

    void updateSupplyPoolIncludeDryRunPilots(
            List<PilotStateDTO> pilotStateDTOS,
            Map<NodeDto, HomeAwayList> supplyPool);

    void populatePilotStateDTOList(
            Map<Long, AutoAllocationDto> autoAllocationDtosById,
            List<PilotCacheObject> suppliedTrips,
            List<PilotStateDTO> pilotStateDTOS,
            DateTime startTime);

    Map<Long, PenaltyType> getBreachedActivityIdsTracking(
            List<PilotActivity> activities,
            Map<Long, PilotDuty> pilotDutyMap,
            Map<Long, PilotCacheObject> requiredCacheObjectMap,
            Map<Long, String> vehicleByTripId,
            Map<Long, List<PilotActivity>> pilotActivityListByPilotIdMap,
            Map<Long, PilotActivity> pilotActivityMap,
            Map<Long, PilotActivityPlan> pilotActivityPlanMap,
            Long checkedUpToActivityId,
            Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> trackingMap);

    boolean isActivityValidForDelete(PilotActivity activity, Boolean invalidateCurrent);

    boolean isActivityStartingRecently(PilotActivity activity);

    /**
     * Takes the same lookup maps as getBreachedActivityIdsTracking, but starts from the affected
     * tracking and pilot id lists and from activities grouped under a Long key.
     */
    Map<Long, PenaltyType> getBreachedActivityIdsForTrackingLists(
            List<Long> affectedTrackingIds,
            List<Long> affectedPilotIds,
            Map<Long, List<PilotActivity>> activitiesByActivityTypeListMap,
            Map<Long, PilotDuty> pilotDutyMap,
            Map<Long, PilotCacheObject> requiredCacheObjectMap,
            Map<Long, String> vehicleByTripId,
            Map<Long, List<PilotActivity>> pilotActivityListByPilotIdMap,
            Map<Long, PilotActivity> pilotActivityMap,
            Map<Long, PilotActivityPlan> pilotActivityPlanMap,
            Long checkedUpToActivityId,
            Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> trackingMap);
}
