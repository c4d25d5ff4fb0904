/*
 * Reads UnallocatedTrackingsLog rows, where a higher id marks a newer entry. The native query
 * takes max(id) per vehicle_node_tracking_id and joins back on that id, so it returns exactly one
 * newest row per tracking id that has any log. For example, if tracking id 7 has rows 10 and 12,
 * only row 12 comes back. Ids with no logs are absent from the result.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UnallocatedTrackingsLogRepo extends JpaRepository<UnallocatedTrackingsLog, Long> {

    /**
     * Always verify below query for execution plan before using it at other place
     */
    @Query(value =
        "select t2.* from" + " (select max(id) as max_id from unallocated_trackings_log "
        + "where vehicle_node_tracking_id in (?1) group by vehicle_node_tracking_id) as t1 "
        + "left join unallocated_trackings_log as t2 on t1.max_id = t2.id",
        nativeQuery = true)
    List<UnallocatedTrackingsLog> findLatestEntryGroupByVehicleNodeTrackingIdIn(List<Long> vehicleNodeTrackingIds);

    /**
     * Single-id form of the latest-entry lookup: orders by id descending and takes the first row,
     * or returns null when none exists.
     */
    UnallocatedTrackingsLog findTopByVehicleNodeTrackingIdOrderByIdDesc(Long vehicleNodeTrackingId);
}
