package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotDutyRepository extends JpaRepository<PilotDuty, Long> {

  /**
   * One page of the pilot's active duties, latest expected report time first.
   */
  @Query(value = "select * from pilot_duty where pilot_id = :pilotId and is_active = 1 "
      + "order by expected_report_time desc limit :start, :count", nativeQuery = true)
  List<PilotDuty> findAllDutyForPilotIdOrderByExpectedReportTime(@Param("pilotId") Long pilotId,
      @Param("start") int start, @Param("count") int count);

  List<PilotDuty> findByActualCompletionTimestampBetweenAndIsActiveIsTrue(DateTime actualCompletionTimestampStart, DateTime actualCompletionTimestampEnd);

  List<PilotDuty> findByActualCompletionTimestampBetweenAndPilotIdInAndIsActiveTrue(DateTime actualCompletionTimestampStart, DateTime actualCompletionTimestampEnd, List<Long> pilotIds);

  List<PilotDuty> findByCreatedTimestampBetweenAndIsActiveIsTrueAndDutyStateIn(DateTime createdTimestampStart, DateTime createdTimestampEnd, List<PilotDutyState> dutyStates);

  List<PilotDuty> findByCreatedTimestampBetweenAndPilotIdIn(DateTime createdTimestampStart, DateTime createdTimestampEnd, List<Long> pilotIds);

  List<PilotDuty> findByCreatedTimestampBetween(DateTime createdTimestampStart, DateTime createdTimestampEnd);

  @Query(value = "select * from pilot_duty where duty_state in (:dutyStates) and reporting_confirmed_at is not null "
      + "and reporting_node_id = :reportingNodeId and is_active = :isActive", nativeQuery = true)
  List<PilotDuty> findByDutyStateInAndIsConfirmedAndReportingNodeAndIsActive(
      @Param("dutyStates") List<String> dutyStates, @Param("reportingNodeId") Long reportingNodeId,
      @Param("isActive") Boolean isActive);

  @Query(value = "select * from pilot_duty where duty_state in (:dutyStates) "
      + "and reporting_confirmed_at is null "
      + "and reporting_node_id = :reportingNodeId and is_active = :isActive", nativeQuery = true)
  List<PilotDuty> findByDutyStateInAndNotConfirmedAndReportingNodeAndIsActive(
      @Param("dutyStates") List<String> dutyStates, @Param("reportingNodeId") Long reportingNodeId,
      @Param("isActive") Boolean isActive);

  List<PilotDuty> findByExpectedReportTimestampIsBetweenAndPilotIdAndDutyStateAndIsActiveIsTrue(DateTime expectedReportTimestampStart, DateTime expectedReportTimestampEnd, Long pilotId, PilotDutyState dutyState);

  PilotDuty findByIdAndIsActiveIsTrue(Long id);

  List<PilotDuty> findByIdInAndIsActiveIsTrue(List<Long> ids);

  List<PilotDuty> findByPilotIdAndCreatedTimestampAfter(Long pilotId, DateTime createdTimestamp);

  List<PilotDuty> findByPilotIdAndCreatedTimestampBetween(Long pilotId, DateTime createdTimestampStart, DateTime createdTimestampEnd);

  List<PilotDuty> findByPilotIdAndExpectedReportTimestampIsBetween(Long pilotId, DateTime expectedReportTimestampStart, DateTime expectedReportTimestampEnd);

  List<PilotDuty> findByPilotIdAndIsActiveIsFalseAndActualReportTimestampNotNullAndActualReportTimestampIsBeforeAndActualCompletionTimestampIsNotNullAndActualCompletionTimestampAfterAndDeletionReason(Long pilotId, DateTime actualReportTimestamp, DateTime actualCompletionTimestamp, String deletionReason);

  List<PilotDuty> findByPilotIdAndIsActiveIsTrueAndActualReportTimestampNotNullAndActualReportTimestampIsBeforeAndActualCompletionTimestampAfter(Long pilotId, DateTime actualReportTimestamp, DateTime actualCompletionTimestamp);

  /**
   * Active duties of the given pilots reporting at the node with expected report time (epoch
   * millis) in [startTime, endTime].
   */
  @Query(value = "select * from pilot_duty where reporting_node_id = :nodeId "
      + "and reporting_node_type = :nodeType and pilot_id in (:pilotIds) "
      + "and expected_report_time between :startTime and :endTime and is_active = 1",
      nativeQuery = true)
  List<PilotDuty> findByPilotsOnDutyBetweenAndReportingNode(@Param("nodeId") Long nodeId,
      @Param("nodeType") String nodeType, @Param("pilotIds") List<Long> pilotIds,
      @Param("startTime") long startTime, @Param("endTime") long endTime);

  /**
   * Active duties not yet accepted (confirmed) whose expected report time (epoch millis) lies in
   * [startTime, endTime]; the duty state is not filtered here.
   */
  @Query(value = "select * from pilot_duty where expected_report_time between :startTime and :endTime "
      + "and reporting_confirmed_at is null and is_active = 1", nativeQuery = true)
  List<PilotDuty> findByReportingTimeBetweenAndNotAccepted(@Param("startTime") long startTime,
      @Param("endTime") long endTime);

  @Query(value = "select * from pilot_duty where pilot_id = :pilotId and duty_state = :dutyState "
      + "and is_active = 1 order by id desc limit 1", nativeQuery = true)
  PilotDuty findLastDutyByPilotIdAndStatusIn(@Param("pilotId") Long pilotId,
      @Param("dutyState") String dutyState);

  /**
   * Each pilot's latest active duty (highest id), kept only when its state is one of dutyStates.
   */
  @Query(value = "select pd.* from pilot_duty pd join (select max(id) as max_id from pilot_duty "
      + "where pilot_id in (:pilotIds) and is_active = 1 group by pilot_id) latest "
      + "on latest.max_id = pd.id where pd.duty_state in (:dutyStates)", nativeQuery = true)
  List<PilotDuty> findLatestDutyForPilotIdInAndDutyStateIn(@Param("pilotIds") List<Long> pilotIds,
      @Param("dutyStates") List<String> dutyStates);

  /**
   * For each pilot, the latest active duty (highest id) among those in one of dutyStates: at most
   * one row per pilot.
   */
  @Query(value = "select pd.* from pilot_duty pd join (select max(id) as max_id from pilot_duty "
      + "where pilot_id in (:pilotIds) and duty_state in (:dutyStates) and is_active = 1 "
      + "group by pilot_id) latest on latest.max_id = pd.id", nativeQuery = true)
  List<PilotDuty> findLatestDutyOfDutyStateForPilotIdIn(@Param("pilotIds") List<Long> pilotIds,
      @Param("dutyStates") List<String> dutyStates);

  /**
   * Id of the pilot's active duty just before dutyId; null when there is none.
   */
  @Query(value = "select max(id) from pilot_duty where pilot_id = :pilotId and id < :dutyId "
      + "and is_active = 1", nativeQuery = true)
  BigInteger findPenultimateDutyId(@Param("dutyId") Long dutyId, @Param("pilotId") Long pilotId);

  @Query(value = "select * from pilot_duty where pilot_id in (:pilotIds) "
      + "and duty_state in (:dutyStates) and is_active = 1", nativeQuery = true)
  List<PilotDuty> findPilotDutiesByPilotIdInAndStatusIn(@Param("pilotIds") List<Long> pilotIds,
      @Param("dutyStates") List<String> dutyStates);

  /**
   * Id of the pilot's last COMPLETED active duty before dutyId; null when there is none.
   */
  @Query(value = "select max(id) from pilot_duty where pilot_id = :pilotId and id < :dutyId "
      + "and duty_state = 'COMPLETED' and is_active = 1", nativeQuery = true)
  BigInteger findPreviousCompletedDutyId(@Param("dutyId") Long dutyId,
      @Param("pilotId") Long pilotId);

  PilotDuty findTop1ByPilotIdAndActualCompletionTimestampGreaterThanAndDutyStateAndIsActiveIsTrue(Long pilotId, DateTime actualCompletionTimestamp, PilotDutyState dutyState);

  PilotDuty findTop1ByPilotIdAndDutyStateAndIdLessThanAndIsActiveTrueOrderByIdDesc(Long pilotId, PilotDutyState dutyState, Long id);

  PilotDuty findTop1ByPilotIdAndIdGreaterThanAndActualReportTimestampNotNullOrderByActualReportTimestampAsc(Long pilotId, Long id);

  PilotDuty findTop1ByPilotIdAndIdLessThanOrderByIdDesc(Long pilotId, Long id);

  PilotDuty findTop1ByPilotIdAndIsActiveOrderByIdDesc(Long pilotId, Boolean isActive);

  PilotDuty findTopByPilotIdAndActualReportTimestampIsBeforeAndActualReportTimestampIsNotNullAndActualCompletionTimestampIsNotNullOrderByIdDesc(Long pilotId, DateTime actualReportTimestamp);

  PilotDuty findTopByPilotIdAndIsActiveIsTrueAndActualCompletionTimestampBeforeAndDutyStateOrderByIdDesc(Long pilotId, DateTime actualCompletionTimestamp, PilotDutyState dutyState);

  PilotDuty findTopByPilotIdAndIsActiveIsTrueAndDutyStateAndIdBeforeOrderByIdDesc(Long pilotId, PilotDutyState dutyState, Long id);

  /**
   * Vehicle node tracking ids planned at the node for activities of active duties that are not
   * COMPLETED and were created after createdAfter (epoch millis).
   */
  @Query(value = "select distinct pap.vehicle_node_tracking_id from pilot_duty pd "
      + "join pilot_activity pa on pa.pilot_duty_id = pd.id and pa.is_active = 1 "
      + "join pilot_activity_plan pap on pap.pilot_activity_id = pa.id and pap.is_active = 1 "
      + "where pd.duty_state != 'COMPLETED' and pd.is_active = 1 and pd.created_timestamp > :createdAfter "
      + "and pap.node_id = :nodeId and pap.node_type = :nodeType "
      + "and pap.vehicle_node_tracking_id is not null", nativeQuery = true)
  List<Object> findVntIdsForNotClosedDutiesAtNode(@Param("nodeId") Long nodeId,
      @Param("nodeType") String nodeType, @Param("createdAfter") long createdAfter);

  /**
   * Vehicle node tracking ids planned at the node for activities of the given (non-relay) pilots'
   * active duties that are not COMPLETED, whatever their age.
   */
  @Query(value = "select distinct pap.vehicle_node_tracking_id from pilot_duty pd "
      + "join pilot_activity pa on pa.pilot_duty_id = pd.id and pa.is_active = 1 "
      + "join pilot_activity_plan pap on pap.pilot_activity_id = pa.id and pap.is_active = 1 "
      + "where pd.duty_state != 'COMPLETED' and pd.is_active = 1 and pd.pilot_id in (:pilotIds) "
      + "and pap.node_id = :nodeId and pap.node_type = :nodeType "
      + "and pap.vehicle_node_tracking_id is not null", nativeQuery = true)
  List<BigInteger> findVntIdsForNotClosedDutiesInNonRelayMode(@Param("nodeId") Long nodeId,
      @Param("nodeType") String nodeType, @Param("pilotIds") List<Long> pilotIds);

  /**
   * Each pilot's latest active duty, kept when it is in the given state and reports at the hub
   * (pitstop) with the given code.
   */
  @Query(value = "select pd.* from pilot_duty pd join (select max(id) as max_id from pilot_duty "
      + "where is_active = 1 group by pilot_id) latest on latest.max_id = pd.id "
      + "join Hub h on h.id = pd.reporting_node_id and pd.reporting_node_type = 'PITSTOP' "
      + "where pd.duty_state = :dutyState and h.hub_code = :hubCode", nativeQuery = true)
  List<PilotDuty> getLatestDutyAndStatus(@Param("dutyState") String dutyState,
      @Param("hubCode") String hubCode);

  /**
   * Active PLANNED duties not yet accepted whose expected report time (epoch millis) lies in
   * [startTime, endTime]: the candidates for an IVR reminder call.
   */
  @Query(value = "select * from pilot_duty where expected_report_time between :startTime and :endTime "
      + "and duty_state = 'PLANNED' and reporting_confirmed_at is null and is_active = 1",
      nativeQuery = true)
  List<PilotDuty> getPilotDutiesForIvrCalls(@Param("startTime") long startTime,
      @Param("endTime") long endTime);

  /**
   * Id of every pilot's latest active duty (highest id).
   */
  @Query(value = "select max(id) from pilot_duty where is_active = 1 group by pilot_id",
      nativeQuery = true)
  List<BigInteger> findLatestDutyIds();

  List<PilotDuty> findByIdInAndDutyStateIn(List<Long> ids, List<PilotDutyState> dutyStates);

}
