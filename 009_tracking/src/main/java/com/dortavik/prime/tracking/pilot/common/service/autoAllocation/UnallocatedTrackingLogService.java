/*
 * Declares read, write and update operations for UnallocatedTrackingsLog records, keyed by
 * tracking id and tied to an AllocationMissedReasons value. Several overloads add an entry to a
 * caller-held Long-keyed map, which saveLogs can later write out as a list.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.UnallocatedTrackingLogDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.joda.time.DateTime;

public interface UnallocatedTrackingLogService {

    /**
     * It takes a list of tracking ids and returns log entities, not DTOs.
     */
    List<UnallocatedTrackingsLog> findLatestEntryForTrackingIdIn(List<Long> vehicleNodeTrackingId);

    /**
     * For the same kind of id list, this returns UnallocatedTrackingLogDto instead of entities.
     */
    List<UnallocatedTrackingLogDto> getMissedReasonsForTrackingIds(List<Long> vehicleNodeTrackingIds);

    /**
     * This one returns the created entity rather than storing it in a map.
     */
    UnallocatedTrackingsLog logUnallocatedTrackingEntry(PilotActivityDto activity, AllocationMissedReasons missedReason);

    /**
     * The three map-based overloads differ only in the type and position of the tracking argument,
     * so an argument's static type picks the overload.
     */
    void logUnallocatedTracking(Map<Long, UnallocatedTrackingsLog> unallocatedTrackingsLogMap, CustomVehicleNodeTrackingDto first, AllocationMissedReasons doubleDriverConstraints);

    void logUnallocatedTracking(Map<Long, UnallocatedTrackingsLog> unallocatedTrackingsLogMap, AllocationMissedReasons missedReason, VehicleNodeTrackingDto last);

    void logUnallocatedTracking(Map<Long, UnallocatedTrackingsLog> unallocatedTrackingsLogMap, AllocationMissedReasons missedReason, PilotManagementTripDto oldEntry);

    void saveLogs(List<UnallocatedTrackingsLog> unallocatedTrackingsLogs);

    /**
     * This variant takes plain values instead of a DTO. The source, id and reason parameters carry
     * Lombok's NonNull, while loggedAt does not.
     */
    void logUnallocatedTracking(@NonNull String source, @NonNull Long vehicleNodeTrackingId, DateTime loggedAt, @NonNull AllocationMissedReasons missedReason);

    /**
     * It takes only a runId, the same id passed to the save methods of PilotAllocationService.
     */
    void updateLogs(String runId);
}
