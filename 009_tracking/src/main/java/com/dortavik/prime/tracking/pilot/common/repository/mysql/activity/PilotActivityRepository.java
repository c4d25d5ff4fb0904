/*
 * Spring Data JPA repository for PilotActivity rows. It combines derived finders and native MySQL
 * queries that select activities by pilot, duty, trip, vehicle number, start or end node and
 * status, usually limited to active rows. Derived methods take Joda DateTime for time filters,
 * while native SQL takes raw Long values. Several native queries join pilot_activity_plan to reach
 * activities through vehicle node tracking ids. Two use a self-join to keep only the latest
 * activity of each duty. Methods returning one PilotActivity give null when nothing matches.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.activity;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PilotActivityRepository extends JpaRepository<PilotActivity, Long> {

  /**
   * Returns null for an id whose row exists but is inactive, whereas findById below still returns
   * that row.
   */
  PilotActivity findByIdAndIsActiveIsTrue(Long id);

  /**
   * Redeclares the inherited lookup; it ignores isActive and yields an empty Optional only when no
   * row has the id.
   */
  @Override
  Optional<PilotActivity> findById(Long id);

  List<PilotActivity> findByPilotIdAndActivityStatusAndIsActiveTrue(Long pilotId,
      ActivityStatus activityStatus);

  /**
   * Latest expected start wins: two matching rows with expected starts t1 < t2 give the t2 row.
   */
  PilotActivity findTopByPilotIdAndActivityStatusAndIsActiveTrueOrderByExpectedStartTimestampDesc(
      Long pilotId, ActivityStatus activityStatus);

  List<PilotActivity> findByIdInAndIsActiveIsTrueAndActivityStatus(List<Long> ids,
      ActivityStatus activityStatus);

  List<PilotActivity> findByPilotDutyIdAndActivityStatusAndIsActiveIsTrue(Long dutyId,
      ActivityStatus activityStatus);

  /**
   * Top without ordering: when a duty has several active rows in that status, which one is
   * returned is not fixed.
   */
  PilotActivity findTopByPilotDutyIdAndActivityStatusAndIsActiveIsTrue(Long dutyId,
      ActivityStatus activityStatus);

  /**
   * Counts active rows of that pilot and vehicle whose status is any of the listed ones, returned
   * as BigInteger.
   */
  BigInteger countByActivityStatusInAndVehicleNumberAndPilotIdAndIsActiveTrue(List<ActivityStatus> activityStatuses,
      String vehicleNumber, Long pilotId);

  PilotActivity findTop1ByPilotDutyIdAndIsActiveTrueOrderByExpectedStartTimestampDesc(
      Long pilotDutyId);

  /**
   * Native SQL compares activity_status as text, so callers pass status names as stored, such as
   * IN_PROGRESS, not enum values.
   */
  @Query(nativeQuery = true, value = "SELECT * FROM pilot_activity WHERE "
      + "activity_status IN (?1) AND pilot_duty_id IN (?2) AND is_active = 1")
  List<PilotActivity> findByActivityStatusInAndDutyIdIn(List<String> activityStatuses,
      List<Long> dutyIds);

  List<PilotActivity> findByPilotIdAndActivityStatusInAndIsActiveIsTrue(Long pilotId,
      List<ActivityStatus> activityStatuses);

  List<PilotActivity> findByPilotIdAndActivityStatusInAndVehicleNumberIsNullAndActivityTypeAndIsActiveIsTrue(
      Long pilotId, List<ActivityStatus> activityStatuses, ActivityType activityType);

  PilotActivity findTopByPilotIdAndActivityTypeAndStartNodeIdAndStartNodeTypeAndEndNodeTypeAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
      Long pilotId, ActivityType activityType, Long startNodeId, NodeType startNodeType,
      NodeType endNodeType);

  /**
   * isActive is a parameter, so passing false lists a duty's inactive rows in the given statuses,
   * newest expected start first.
   */
  List<PilotActivity> findByPilotDutyIdAndActivityStatusInAndIsActiveOrderByExpectedStartTimestampDesc(
      Long pilotDutyId, List<ActivityStatus> activityStatuses, Boolean isActive);

  List<PilotActivity> findByPilotDutyIdAndIsActiveTrueOrderByExpectedStartTimestamp(
      Long pilotDutyId);

  List<PilotActivity> findByPilotDutyIdAndIsActiveTrueOrderByActualStartTimestamp(
      Long pilotDutyId);

  /**
   * Has no isActive filter, so inactive rows of the duty are returned too.
   */
  List<PilotActivity> findByPilotDutyIdOrderByExpectedStartTimestamp(Long pilotDutyId);

  /**
   * Parameter order is reversed in the SQL: ?2 is the duty id and ?1 the current activity id.
   * Returns the largest active id below the current one in that duty; for example, active ids 5, 8
   * and 12 with current 12 give 8. Gives null when none exists, since MAX over no rows is NULL.
   */
  @Query(value = "select max(id) from pilot_activity WHERE is_active = 1 "
      + "and pilot_duty_id = ?2 and id < ?1", nativeQuery = true)
  BigInteger findPreviousLatestActiveActivityId(Long currentActivityId, Long pilotDutyId);

  /**
   * startNodeType and activityStatus arrive as strings and must match the stored column text.
   */
  @Query(nativeQuery = true, value = "SELECT * FROM pilot_activity WHERE "
      + "start_node_id = ?1 AND start_node_type = ?2 AND activity_status = ?3 "
      + "AND is_active = 1")
  List<PilotActivity> findAllocatedActivitiesByStartNodeIdAndStartNodeTypeAndStatus(
      Long hubId, String startNodeType, String activityStatus);

  /**
   * Both time bounds are exclusive and must use the same numeric unit as actual_start_time; with
   * bounds 100 and 200, a start at 100 or 200 is not counted.
   */
  @Query(nativeQuery = true, value = "SELECT count(*) FROM pilot_activity WHERE "
      + "pilot_id=?1 AND actual_start_time > ?2 AND actual_start_time < ?3 "
      + "AND is_active = 1")
  Integer countActivitiesForPilotInDates(Long vendorPilotId, Long startTime, Long endTime);

  List<PilotActivity> findByActivityStatusAndEndNodeIdAndEndNodeTypeAndIsActiveIsTrue(
      ActivityStatus activityStatus, Long endNodeId, NodeType endNodeType);

  /**
   * Derived Between is inclusive at both ends, unlike the native count above.
   */
  List<PilotActivity> findByVehicleNumberAndActualStartTimestampBetweenAndActivityStatusInAndIsActiveIsTrue(
      String vehicleNumber, DateTime startDate, DateTime endDate,
      List<ActivityStatus> activityStatuses);

  /**
   * isActive is explicit, so one call can fetch either the active or the inactive rows of many
   * duties.
   */
  List<PilotActivity> findByPilotDutyIdInAndIsActive(List<Long> dutyIds, boolean isActive);

  /**
   * Completion-time bounds are strict; only active activities of the given type with no vehicle
   * number qualify.
   */
  List<PilotActivity> findByPilotIdAndActivityStatusInAndActivityTypeAndIsActiveIsTrueAndVehicleNumberIsNullAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThan(
      Long pilotId, List<ActivityStatus> activityStatuses, ActivityType activityType,
      DateTime utcStartDateTime, DateTime utcEndDatetime);

  /**
   * Selects active activities in the listed statuses that have no pilot trip id.
   */
  List<PilotActivity> findByActivityStatusInAndPilotTripIdIsNullAndIsActiveIsTrue(
      List<ActivityStatus> activityStatusList);

  List<PilotActivity> findByActivityStatusAndExpectedStartTimestampBetweenAndIsActiveIsTrue(
      ActivityStatus activityStatus, DateTime startDate, DateTime endDate);

  /**
   * Starts from active PLANNED activities and keeps only their inactive plan rows. It groups by
   * activity and returns those whose inactive-row count exceeds the largest max_sequence; for
   * example, with max_sequence 2, three inactive rows qualify and two do not. Activities with no
   * plan rows drop out because pap.is_active = 0 fails on the NULLs of the left join.
   */
  @Query(nativeQuery = true, value =
      "SELECT pa.* "
          + "FROM pilot_activity pa LEFT JOIN pilot_activity_plan pap ON pa.id = pap.pilot_activity_id "
          + "WHERE pa.is_active = 1 AND pap.is_active = 0 AND pa.activity_status = \"PLANNED\" "
          + "GROUP BY pap.pilot_activity_id HAVING count(pap.id)  > max(pap.max_sequence)")
  List<PilotActivity> findActivitiesWithoutProperPlan();

  PilotActivity findTopByPilotDutyIdAndStartNodeIdAndStartNodeTypeAndIsActiveIsTrueOrderByCreatedTimestampDesc(Long dutyId,
      Long startNodeId, NodeType startNodeType);

  /**
   * The anti-join keeps, per duty, rows with no other row of that duty starting later, whether
   * active or not. Status and is_active are checked afterwards, so a duty whose latest row has
   * another status returns nothing. Rows tied on the latest start all return. A row with NULL
   * actual_start_time finds no later row, so it passes as well.
   */
  @Query(nativeQuery = true, value = " SELECT pa1.* FROM dortavik.pilot_activity pa1 "
      + " LEFT JOIN dortavik.pilot_activity pa2 "
      + " ON (pa1.pilot_duty_id = pa2.pilot_duty_id AND "
      + " pa1.actual_start_time < pa2.actual_start_time) "
      + " WHERE  pa2.id IS NULL AND pa1.pilot_duty_id IN (?1) AND "
      + "  pa1.activity_status = ?2 AND pa1.is_active = 1 ")
  List<PilotActivity> getLatestPilotActivityForDutiesAndStatus(List<Long> pilotDutyIds,
      String activityStatus);

  /**
   * Like the query above, except only active rows can hide an older one. Rows whose end_node_type
   * equals ?3, or is NULL, fail the != test and are dropped.
   */
  @Query(nativeQuery = true, value =
      "SELECT pa1.* FROM pilot_activity pa1 "
          + "LEFT JOIN pilot_activity pa2 "
          + "ON (pa1.pilot_duty_id = pa2.pilot_duty_id AND pa1.actual_start_time < pa2.actual_start_time AND pa2.is_active=1) "
          + "WHERE pa2.id IS NULL AND pa1.pilot_duty_id IN (?1) "
          + "AND pa1.is_active = 1 AND pa1.activity_status = ?2 AND pa1.end_node_type != ?3 ")
  List<PilotActivity> getLatestPilotActivityForDutiesAndActivityStatusAndEndNodeTypeNotIn(
      List<Long> pilotDutyIds, String activityStatus, String endNodeType);

  /**
   * The actual-start window is inclusive, and all node ids are matched against a single start node
   * type.
   */
  List<PilotActivity> findByStartNodeIdInAndStartNodeTypeAndActivityStatusInAndActualStartTimestampBetweenAndIsActiveIsTrue(
      List<Long> startNodeIds, NodeType startNodeType, List<ActivityStatus> activityStatuses,
      DateTime startDate, DateTime endDate);

  /**
   * Joins through the active plan row at node_sequence 0 for the tracking id; LIMIT 1 without
   * ORDER BY leaves the choice among several matches to the database.
   */
  @Query(nativeQuery = true,
      value = "SELECT * FROM pilot_activity pa "
          + "JOIN pilot_activity_plan pap ON pa.id = pap.pilot_activity_id "
          + "AND pap.node_sequence = 0 "
          + "WHERE pa.pilot_id = ?1 AND pap.vehicle_node_tracking_id = ?2 "
          + "AND pa.is_active = 1 AND pap.is_active = 1 LIMIT 1")
  PilotActivity findByPilotIdAndVehicleNodeTrackingId(Long id, Long vehicleNodeTrackingId);

  /**
   * Same join, but the plan row must have a node_sequence that is neither 0 nor equal to its
   * max_sequence.
   */
  @Query(nativeQuery = true,
      value = "SELECT * FROM pilot_activity pa "
          + "JOIN pilot_activity_plan pap ON pa.id = pap.pilot_activity_id "
          + "AND pap.node_sequence != 0 AND pap.node_sequence!=pap.max_sequence "
          + "WHERE pa.pilot_id = ?1 AND pap.vehicle_node_tracking_id = ?2 "
          + "AND pa.is_active = 1 AND pap.is_active = 1 "
          + "LIMIT 1;")
  PilotActivity findByPilotIdAndVehicleNodeTrackingIdAndStopSeqNeither0NorMax(Long pilotId,
      Long vehicleNodeTrackingId);

  /**
   * Any active plan row of the tracking id qualifies, whatever its sequence; in an inner join the
   * tracking-id test in the ON clause filters exactly like a WHERE.
   */
  @Query(nativeQuery = true,
      value = "SELECT * from pilot_activity pa "
          + "JOIN pilot_activity_plan pap ON pa.id = pap.pilot_activity_id "
          + "AND vehicle_node_tracking_id = ?1 AND pa.is_active = 1 AND pap.is_active = 1 "
          + "LIMIT 1")
  PilotActivity findByVehicleNodeTrackingId(Long vehicleNodeTrackingId);

  List<PilotActivity> findByPilotTripIdAndIsActiveTrue(Long pilotTripId);

  List<PilotActivity> findByPilotTripIdInAndIsActiveTrueOrderById(List<Long> tripIds);

  List<PilotActivity> findByActivityStatusInAndStartNodeTypeAndStartNodeIdAndIsActiveTrue(
      List<ActivityStatus> activityStatuses, NodeType nodeType, Long sourceId);

  List<PilotActivity> findByActivityStatusInAndEndNodeTypeAndEndNodeIdAndIsActiveTrue(
      List<ActivityStatus> activityStatuses, NodeType nodeType, Long destinationId);

  /**
   * Returns only rows flagged drivingPilot among the given ids.
   */
  List<PilotActivity> findByIdInAndDrivingPilotIsTrueAndIsActiveIsTrue(List<Long> driverTripIds);

  List<PilotActivity> findByActualCompletionTimeBetweenAndIsActiveTrue(
      DateTime utcStartDateTime, DateTime utcEndDatetime);

  List<PilotActivity> findByIsActiveTrueAndPilotTripIdIn(List<Long> pilotTripIdList);

  List<PilotActivity> findByPilotDutyIdIn(List<Long> dutyIds);

  List<PilotActivity> findByActualCompletionTimeBetweenAndIsActiveIsTrue(DateTime actstartTime,
      DateTime actEndTime);

  List<PilotActivity> findByPilotIdAndActualCompletionTimeBetweenAndIsActiveIsTrue(Long pilotId,
      DateTime actstartTime, DateTime actEndTime);

  /**
   * Finds a vehicle's activities spanning an interval: started strictly before startBefore and
   * completed strictly after completionAfter; passing one instant for both finds activities
   * covering it.
   */
  List<PilotActivity>
  findByVehicleNumberAndActualStartTimestampLessThanAndActualCompletionTimeGreaterThanAndIsActiveIsTrue(
      String vehicleNumber, DateTime startBefore, DateTime completionAfter);

  /**
   * Has no completion bound: it matches rows in the given status that started strictly before the
   * instant.
   */
  List<PilotActivity>
  findByActivityStatusAndVehicleNumberAndActualStartTimestampLessThanAndIsActiveIsTrue(
      ActivityStatus activityStatus, String vehicleNumber, DateTime startBefore);

  /**
   * Start and completion times must each fall in their own inclusive window, along with exact
   * start and end nodes.
   */
  List<PilotActivity>
  findByActivityStatusAndStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualStartTimestampBetweenAndActualCompletionTimeBetweenAndIsActiveIsTrue(
      ActivityStatus activityStatus, Long startNodeId, NodeType startNodeType, Long endNodeId,
      NodeType endNodeType, DateTime actualStartTimeAfter, DateTime actualStartTimeBefore,
      DateTime actualCompletionTimeAfter, DateTime actualCompletionTimeBefore);

  List<PilotActivity> findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(
      Long startNodeId, NodeType startNodeType, Long endNodeId, NodeType endNodeType,
      DateTime actualCompletionTimeAfter, DateTime actualCompletionTimeBefore);

  /**
   * Finds active activities from a node with no vehicle assigned, in one status, whose expected
   * start lies in an inclusive window.
   */
  List<PilotActivity> findByStartNodeIdAndStartNodeTypeAndVehicleNumberIsNullAndIsActiveIsTrueAndActivityStatusAndExpectedStartTimestampBetween(
      Long hubId, NodeType hub, ActivityStatus plannedStatus,
      DateTime timestampAfter, DateTime timestampBefore);

  /**
   * Earliest actual start in the duty; MySQL sorts NULL first in ascending order, which the
   * variant below avoids by requiring a non-null start.
   */
  PilotActivity findTop1ByPilotDutyIdAndIsActiveTrueOrderByActualStartTimestampAsc(Long dutyId);

  /**
   * Restricts to ids below activityId with the given status, then takes the latest actual start
   * among them.
   */
  PilotActivity
  findTopByPilotDutyIdAndIsActiveTrueAndIdLessThanAndActivityStatusOrderByActualStartTimestampDesc(
      Long dutyId, Long activityId, ActivityStatus activityStatus);

  List<PilotActivity>
  findByActualCompletionTimeBetweenAndStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIsActiveIsTrue(
      DateTime fromDate, DateTime toDate, Long startNodeId,
      NodeType startNodeType, Long endNodeId, NodeType endNodeType);

  PilotActivity findTop1ByPilotDutyIdAndIsActiveTrueAndActualStartTimestampIsNotNullOrderByActualStartTimestampAsc(
      Long dutyId);

  List<PilotActivity> findByPilotDutyIdAndIsActiveIsFalse(Long dutyId);

  PilotActivity findTopByPilotIdAndActivityStatusAndIsActiveTrueOrderByIdAsc(Long pilotId,
      ActivityStatus activityStatus);

  /**
   * Nearest activity completed strictly before the instant; together with the next method it
   * brackets a moment from both sides.
   */
  PilotActivity findTopByPilotIdAndActualCompletionTimeBeforeAndIsActiveTrueOrderByActualCompletionTimeDesc(
      Long pilotId, DateTime actualCompletionTime);

  /**
   * Nearest activity starting strictly after the instant.
   */
  PilotActivity findTopByPilotIdAndActualStartTimestampAfterAndIsActiveTrueOrderByActualStartTimestampAsc(
      Long pilotId, DateTime actualStartTimestamp);

  /**
   * Matches a pilot's active row on a vehicle running at instant ?3. That covers COMPLETED rows
   * whose start and completion bracket ?3 inclusively, or IN_PROGRESS rows started by then; for
   * example, time 150 matches a completed run from 100 to 200. Because it returns a single entity,
   * the call fails when more than one row matches.
   */
  @Query(nativeQuery = true, value = "SELECT * FROM pilot_activity WHERE is_active AND "
      + "pilot_id = ?1 AND vehicle_number = ?2 "
      + "AND ((activity_status = \"COMPLETED\" AND actual_start_time <= ?3 AND actual_completion_time >= ?3) "
      + "OR (activity_status = \"IN_PROGRESS\" AND actual_start_time <= ?3))")
  PilotActivity getPilotActivitiesByPilotIdAndVehicleNumberAndActivityStatusCompletedOrActivityStatusInProgress(
      Long pilotId, String vehicleNumber, Long time);

  /**
   * Same time test without the pilot filter, returning every match as a list.
   */
  @Query(nativeQuery = true, value = "SELECT * FROM pilot_activity WHERE is_active AND "
      + "vehicle_number = ?1 AND ((activity_status = \"COMPLETED\" AND actual_start_time <= ?2 AND actual_completion_time >= ?2) "
      + "OR (activity_status = \"IN_PROGRESS\" AND actual_start_time <= ?2))")
  List<PilotActivity> findByVehicleNumberAndActivityStatusIsCompletedOrInProgressAndInTime(String vehicleNumber, Long time);

  /**
   * drivingPilot is matched exactly, so a null argument becomes IS NULL rather than ignoring the
   * flag.
   */
  PilotActivity
  findTopByVehicleNumberAndActualCompletionTimeBeforeAndIsActiveTrueAndDrivingPilotOrderByActualCompletionTimeDesc(
      String vehicleNumber, DateTime actualCompletionTimeBefore, Boolean drivingPilot);

  PilotActivity
  findTopByVehicleNumberAndActualStartTimestampAfterAndIsActiveTrueAndDrivingPilotOrderByActualStartTimestampAsc(
      String vehicleNumber, DateTime actualStartTimestampAfter, Boolean drivingPilot);

  PilotActivity
  findTopByPilotIdAndActivityStatusAndStartNodeIdAndStartNodeTypeAndIsActiveTrueOrderByExpectedStartTimestampDesc(
      Long pilotId, ActivityStatus activityStatus, Long startNodeId, NodeType startNodeType);

  PilotActivity
  findTopByPilotIdAndActivityStatusAndEndNodeIdAndEndNodeTypeAndIsActiveTrueOrderByExpectedStartTimestampDesc(
      Long pilotId, ActivityStatus activityStatus, Long endNodeId, NodeType endNodeType);

  /**
   * Highest id among the pilot's active activities in this duty with any listed status.
   */
  PilotActivity findTopByPilotDutyIdAndPilotIdAndActivityStatusInAndIsActiveTrueOrderByIdDesc(
      Long pilotDutyId, Long pilotId, List<ActivityStatus> activityStatuses);

  /**
   * Expected start must be strictly after the instant, across all the listed duties.
   */
  List<PilotActivity> findByActivityStatusInAndPilotDutyIdInAndExpectedStartTimestampGreaterThanAndIsActiveIsTrue(
      List<ActivityStatus> activityStatuses, List<Long> pilotDutyIds, DateTime expectedStartTimestamp);

  /**
   * Earliest expected start among the duty's active activities leaving that node in the given
   * status.
   */
  PilotActivity findTopByPilotDutyIdAndStartNodeIdAndStartNodeTypeAndActivityStatusAndIsActiveIsTrueOrderByExpectedStartTimestampAsc(
      Long pilotDutyId, Long startNodeId, NodeType startNodeType, ActivityStatus activityStatus);

}
