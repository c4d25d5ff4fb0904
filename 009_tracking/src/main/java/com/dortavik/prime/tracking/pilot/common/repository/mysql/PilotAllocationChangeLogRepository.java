/*
 * Spring Data repository reading PilotAllocationChangeLog rows by activity, duty or vehicle node
 * tracking id, mostly among active rows. It also has one native query listing distinct tracking
 * ids. The derived finders filter with the ActivityAction or PilotRole enums, while the native
 * query takes the role as a string and the time window as Long values.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotAllocationChangeLogRepository extends JpaRepository<PilotAllocationChangeLog, Long> {

  List<PilotAllocationChangeLog> findByActivityIdInAndActionTypeAndIsActiveIsTrue(List<Long> activityIds, ActivityAction actionType);

  List<PilotAllocationChangeLog> findByDutyIdAndActionTypeAndIsActiveIsTrue(Long dutyId, ActivityAction actionType);

  List<PilotAllocationChangeLog> findByDutyIdInAndActionTypeAndIsActiveIsTrue(List<Long> dutyIds, ActivityAction actionType);

  /**
   * Unlike its neighbours, this finder does not filter on isActive, so it returns inactive rows
   * too.
   */
  List<PilotAllocationChangeLog> findByDutyIdIn(List<Long> dutyIds);

  List<PilotAllocationChangeLog> findByVehicleNodeTrackingIdAndIsActiveIsTrue(Long vehicleNodeTrackingId);

  List<PilotAllocationChangeLog> findByVehicleNodeTrackingIdInAndIsActiveIsTrue(List<Long> vehicleNodeTrackingIds);

  List<PilotAllocationChangeLog> findByVehicleNodeTrackingIdInAndPilotRoleAndIsActiveIsTrue(List<Long> vehicleNodeTrackingIds, PilotRole pilotRole);

  /**
   * pilotRole must equal the role's stored string, and startTime and endTime are compared directly
   * against created_timestamp with inclusive ends. The database ids come back as BigInteger,
   * matching the declared element type.
   */
  @Query(value = "select distinct vehicle_node_tracking_id from pilot_allocation_change_log "
      + "where pilot_role = :pilotRole and created_timestamp between :startTime and :endTime "
      + "and vehicle_node_tracking_id is not null and is_active = 1", nativeQuery = true)
  List<BigInteger> findDistinctVNTIdsForPilotRoleAndCreatedTimestampBetween(
      @Param("pilotRole") String pilotRole, @Param("startTime") Long startTime,
      @Param("endTime") Long endTime);

  /**
   * Top with no ordering returns an unspecified row when several active rows share the activity.
   */
  PilotAllocationChangeLog findTopByActivityIdAndIsActiveIsTrue(Long activityId);

}
