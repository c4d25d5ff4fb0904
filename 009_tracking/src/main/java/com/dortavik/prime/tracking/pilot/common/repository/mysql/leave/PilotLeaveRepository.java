/*
 * Spring Data JPA queries over PilotLeave rows, each one filtered to active rows. The derived
 * methods compare DateTime fields, while the native queries compare the start_time and end_time
 * columns as numbers. Most pick leaves by one pilot or a list of pilots, and by how the leave's
 * span relates to a time window.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.leave;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotLeaveRepository extends JpaRepository<PilotLeave, Long> {

  /**
   * Arguments bind in order: the first is the lower bound for the leave's end and the second is
   * the upper bound for its start, so a window A..B is passed as (A, B). The bounds are strict:
   * for a 10:00..12:00 window, a leave from 12:00 to 14:00 fails start < 12:00 and is left out.
   */
  List<PilotLeave> findByEndTimestampGreaterThanAndStartTimestampLessThanAndStatusAndIsActiveIsTrue(DateTime endTimestamp, DateTime startTimestamp, LeaveStatus status);

  /**
   * Returns null when no active leave has this id.
   */
  PilotLeave findByIdAndIsActiveIsTrue(Long id);

  List<PilotLeave> findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusInAndIsActiveIsTrue(Long pilotId, DateTime endTimestamp, DateTime startTimestamp, List<LeaveStatus> statusList);

  /**
   * Same as the query above but inclusive, so the 12:00 to 14:00 leave is found for a window that
   * ends at 12:00.
   */
  List<PilotLeave> findByPilotIdAndEndTimestampGreaterThanEqualAndStartTimestampLessThanEqualAndStatusInAndIsActiveIsTrue(Long pilotId, DateTime endTimestamp, DateTime startTimestamp, List<LeaveStatus> statusList);

  /**
   * The pilot's active leaves starting within [startTime, endTime] (epoch millis).
   */
  @Query(value = "select * from pilot_leave where pilot_id = :pilotId "
      + "and start_time between :startTime and :endTime and is_active = 1", nativeQuery = true)
  List<PilotLeave> findByPilotIdAndStartingBetween(@Param("pilotId") Long pilotId,
      @Param("startTime") long startTime, @Param("endTime") long endTime);

  List<PilotLeave> findByPilotIdInAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusAndIsActiveIsTrue(List<Long> pilotIds, DateTime endTimestamp, DateTime startTimestamp, LeaveStatus status);

  /**
   * Only the end is bounded, so leaves still running after the given time and leaves that start
   * later both match.
   */
  List<PilotLeave> findByPilotIdInAndEndTimestampGreaterThanAndStatusAndIsActiveIsTrue(List<Long> pilotIds, DateTime endTimestamp, LeaveStatus status);

  /**
   * Active leaves of the pilots, in one of the statuses, ending at or after startTime; by id.
   */
  @Query(value = "select * from pilot_leave where pilot_id in (:pilotIds) and end_time >= :startTime "
      + "and status in (:statuses) and is_active = 1 order by id", nativeQuery = true)
  List<PilotLeave> findByPilotIdInAndIntervalAndStatusInOrderByIdAndIsActiveIsTrue(
      @Param("pilotIds") List<Long> pilotIds, @Param("startTime") Long startTime,
      @Param("statuses") List<String> statuses);

  /**
   * Active leaves of the pilots in the status that overlap [startTime, endTime] (epoch millis).
   */
  @Query(value = "select * from pilot_leave where pilot_id in (:pilotIds) and start_time <= :endTime "
      + "and end_time >= :startTime and status = :status and is_active = 1", nativeQuery = true)
  List<PilotLeave> findByPilotIdInAndIntervalAndStatus(@Param("pilotIds") List<Long> pilotIds,
      @Param("startTime") Long startTime, @Param("endTime") Long endTime,
      @Param("status") String status);

  /**
   * Unlike the query above, this one matches any status; both of its bounds are inclusive.
   */
  @Query(value = "select * from pilot_leave where pilot_id in (:pilotIds) and start_time <= :endTime "
      + "and end_time >= :startTime and is_active = 1", nativeQuery = true)
  List<PilotLeave> findByPilotIdInAndInterval(@Param("pilotIds") List<Long> pilotIds,
      @Param("startTime") Long startTime, @Param("endTime") Long endTime);

  /**
   * Between is inclusive at both ends, so a leave that starts exactly at either bound is included.
   */
  List<PilotLeave> findByPilotIdInAndStartTimestampBetweenAndIsActiveTrueAndStatus(List<Long> pilotIds, DateTime startTimestampStart, DateTime startTimestampEnd, LeaveStatus status);

  List<PilotLeave> findByPilotIdInAndStartTimestampGreaterThanEqualAndStatusInAndIsActiveTrue(List<Long> pilotIds, DateTime startTimestamp, List<LeaveStatus> statusList);

  /**
   * Returns a single result, the active leave in the given status with the latest end at or before
   * the timestamp, or null when there is none.
   */
  PilotLeave findTopByPilotIdAndEndTimestampLessThanEqualAndStatusAndIsActiveIsTrueOrderByEndTimestampDesc(Long pilotId, DateTime endTimestamp, LeaveStatus status);

  /**
   * For each pilot, active leaves in the status that ended by the given time (epoch millis),
   * latest end first.
   */
  @Query(value = "select * from pilot_leave where pilot_id in (:pilotIds) and end_time <= :endTime "
      + "and status = :status and is_active = 1 order by end_time desc", nativeQuery = true)
  List<PilotLeave> findTopByPilotIdInAndEndTimestampLessThanEqualAndStatusAndIsActiveIsTrueOrderByEndTimestampDesc(
      @Param("pilotIds") List<Long> pilotIds, @Param("endTime") long endTime,
      @Param("status") String status);

}
