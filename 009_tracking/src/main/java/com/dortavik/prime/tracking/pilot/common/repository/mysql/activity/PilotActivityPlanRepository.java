/*
 * Spring Data JPA queries over PilotActivityPlan rows, each linking a pilot activity to a vehicle
 * node tracking id at a nodeSequence that can be compared with the row's own maxSequence. Most
 * methods keep only active rows and filter by activity ids or tracking ids. Several select the
 * rows at sequence 0 or at maxSequence, or exclude them. One query joins PilotActivity to find
 * inactive plan rows whose activity is still IN_PROGRESS.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.activity;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PilotActivityPlanRepository extends JpaRepository<PilotActivityPlan, Long> {

  /**
   * isActive is a parameter, so a caller can ask for inactive rows; Spring Data turns a null
   * argument into an IS NULL test.
   */
  List<PilotActivityPlan> findByPilotActivityIdAndIsActiveOrderByNodeSequence(Long pilotActivityId,
      Boolean isActive);

  List<PilotActivityPlan> findByPilotActivityIdOrderByNodeSequence(Long pilotActivityId);

  List<PilotActivityPlan> findByPilotActivityIdInOrderByNodeSequence(List<Long> pilotActivityIds);

  /**
   * Returns active rows at exactly the given nodeSequence across all listed tracking ids; for
   * example, passing 0 yields each tracking id's sequence-0 rows.
   */
  List<PilotActivityPlan> findByVehicleNodeTrackingIdInAndNodeSequenceAndIsActiveIsTrue(
      Collection<Long> vehicleNodeTrackingIds, Integer nodeSequence);

  List<PilotActivityPlan> findByVehicleNodeTrackingIdInAndIsActiveIsTrue(
      Collection<Long> vehicleNodeTrackingIds);

  List<PilotActivityPlan> findByPilotActivityIdInAndIsActiveIsTrue(
      Collection<Long> pilotActivityIds);

  List<PilotActivityPlan> findByPilotActivityIdInAndIsActiveIsTrueOrderByNodeSequence(
      Collection<Long> pilotActivityIds);

  List<PilotActivityPlan> findByPilotActivityIdInAndIsActiveIsTrueAndNodeSequence(
      Collection<Long> pilotActivityIds, Integer nodeSequence);

  List<PilotActivityPlan> findByPilotActivityIdIn(
      Collection<Long> pilotActivityIds);

  List<PilotActivityPlan> findByVehicleNodeTrackingIdAndIsActiveIsTrueOrderByNodeSequence(
      Long vehicleNodeTrackingId);

  List<PilotActivityPlan> findByVehicleNodeTrackingIdAndIsActiveIsTrueAndNodeSequence(
      Long vehicleNodeTrackingId, Integer nodeSequence);

  /**
   * Top returns the first matching active row, or null; with no ordering, which row is picked
   * among several is not fixed.
   */
  PilotActivityPlan findTopByPilotActivityIdAndVehicleNodeTrackingIdAndIsActiveIsTrue(
      Long pilotActivityId, Long vehicleNodeTrackingId);

  @Query(" SELECT pap from PilotActivityPlan pap WHERE "
      + "pap.vehicleNodeTrackingId = :vehicleNodeTrackingId AND "
      + " pap.nodeSequence != 0 AND isActive = 1 ORDER BY nodeSequence")
  List<PilotActivityPlan> findByVehicleNodeTrackingIdAndNodeSequenceNotAndIsActiveIsTrueOrderByNodeSequence(
      @Param("vehicleNodeTrackingId") Long vehicleNodeTrackingId);

  /**
   * Same as the query above but drops rows whose nodeSequence equals their maxSequence instead of
   * sequence 0; for example, sequences 0 to 3 with maxSequence 3 give 0, 1 and 2.
   */
  @Query(" SELECT pap from PilotActivityPlan pap WHERE "
      + "pap.vehicleNodeTrackingId = :vehicleNodeTrackingId AND "
      + " pap.nodeSequence != pap.maxSequence AND isActive = 1 ORDER BY nodeSequence")
  List<PilotActivityPlan> findByVehicleNodeTrackingIdAndNodeSequenceNotMaxSequenceAndIsActiveIsTrueOrderByNodeSequence(
      @Param("vehicleNodeTrackingId") Long vehicleNodeTrackingId);

  /**
   * Active sequence-0 rows for the listed activities, with no ordering applied.
   */
  @Query(" SELECT pap from PilotActivityPlan pap WHERE "
      + "pap.pilotActivityId in (:pilotActivityIds) AND "
      + " pap.nodeSequence = 0 AND isActive = 1")
  List<PilotActivityPlan> findByPilotActivityIdInAndNodeSequenceIsZeroAndIsActiveIsTrue(
      @Param("pilotActivityIds") List<Long> pilotActivityIds);

  /**
   * Active rows whose nodeSequence equals maxSequence; getMaxSequencePlanForActivityIdIn applies
   * the same filter in native SQL.
   */
  @Query(" SELECT pap from PilotActivityPlan pap WHERE "
      + "pap.pilotActivityId in (:pilotActivityIds) AND "
      + " pap.nodeSequence = pap.maxSequence AND isActive = 1")
  List<PilotActivityPlan> findByPilotActivityIdInAndNodeSequenceIsMaxSeqAndIsActiveIsTrue(
      @Param("pilotActivityIds") List<Long> pilotActivityIds);

  /**
   * Same maxSequence filter, keyed by tracking ids instead of activity ids.
   */
  @Query(" SELECT pap from PilotActivityPlan pap WHERE "
      + "pap.vehicleNodeTrackingId in (:vehicleNodeTrackingIds) AND "
      + " pap.nodeSequence = pap.maxSequence AND isActive = 1")
  List<PilotActivityPlan> findByVehicleNodeTrackingIdAndNodeSequenceIsMaxSeqAndIsActiveIsTrue(
      @Param("vehicleNodeTrackingIds") List<Long> vehicleNodeTrackingIds);

  /**
   * Inner join on pilotActivityId = PilotActivity.id: returns inactive plan rows at maxSequence
   * for the given tracking ids, but only while the owning activity's status is IN_PROGRESS.
   */
  @Query(
      "select pap from PilotActivityPlan pap , PilotActivity pa where "
          + " pap.pilotActivityId = pa.id  and pap.vehicleNodeTrackingId in "
          + "( :nodeTrackingIds ) and  pap.nodeSequence = pap.maxSequence "
          + " and pap.isActive = 0 and  pa.activityStatus = 'IN_PROGRESS' ")
  List<PilotActivityPlan> findActivityPlansForTrackingIdAndInProgressActivitiesAndSeqIsMaxSeqAndIsActiveIsFalse(
      @Param("nodeTrackingIds") List<Long> nodeTrackingIds);

  /**
   * Gives the highest stored nodeSequence among one activity's active rows, or null when there are
   * none; it reads the sequences, not the maxSequence column.
   */
  PilotActivityPlan findTopByPilotActivityIdAndIsActiveIsTrueOrderByNodeSequenceDesc(
      Long pilotActivityId);

  /**
   * MySQL treats the bare is_active column as a boolean test, so only rows with a nonzero value
   * pass.
   */
  @Query(value = "select * from pilot_activity_plan where is_active and node_sequence = max_sequence "
      + "and pilot_activity_id in (?1)", nativeQuery = true)
  List<PilotActivityPlan> getMaxSequencePlanForActivityIdIn(List<Long> pilotActivityIds);

  /**
   * Excludes one nodeSequence, for example 0, from the active rows of the listed tracking ids;
   * result order is unspecified.
   */
  List<PilotActivityPlan> findByVehicleNodeTrackingIdInAndIsActiveTrueAndNodeSequenceNot(
      List<Long> vehicleNodeTrackingIds, Integer nodeSequence);

  List<PilotActivityPlan> findByIsActiveTrueAndPilotActivityIdIn(List<Long> pilotActivityIds);

  List<PilotActivityPlan> findByPilotActivityIdAndIsActiveTrueOrderByNodeSequenceDesc(
      Long pilotActivityId);
}
