/*
 * Spring Data JPA repository over PilotStates, keyed by Long. Spring builds most queries from the
 * method names, and three are native SQL. Every lookup except findByPilotId and findAllByPilotIdIn
 * filters on the active flag or takes it as a parameter.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotStates;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PilotStateRepository extends JpaRepository<PilotStates, Long> {

  /**
   * Keeps only rows at the given node whose next availability is strictly later than the passed
   * time.
   */
  List<PilotStates> findByNextAvailableNodeTypeAndNextAvailableNodeIdAndNextAvailableTimestampGreaterThanAndIsActive(
      NodeType nodeType, Long id, DateTime now, Boolean isActive);

  List<PilotStates> findByNextAvailableNodeTypeAndNextAvailableNodeIdAndPilotStateInAndIsActive(
      NodeType nodeType, Long id, List<PilotState> pilotState, Boolean isActive);

  List<PilotStates> findByNextAvailableNodeTypeAndNextAvailableNodeIdAndPilotStateAndParentHubIdAndIsActive(
      NodeType parentHubType, Long destinationNodeId, PilotState pilotState, Long parentHubId,
      Boolean isActive);

  /**
   * The native query fixes the active filter itself, and with a single-row return type, two active
   * rows for one pilot make Spring Data throw instead of picking one.
   */
  @Query(
      value = "select * from pilot_states where pilot_id = ?1 and is_active=1",
      nativeQuery = true)
  PilotStates getPilotStateWithId(Long pilotId);

  /**
   * Has no active filter, so an inactive row for the pilot can be returned.
   */
  PilotStates findByPilotId(Long pilotId);

  PilotStates findByPilotIdAndIsActiveTrue(Long pilotId);

  List<PilotStates> findByPilotIdInAndIsActive(List<Long> pilotIds, boolean isActive);

  List<PilotStates> findByPilotIdInAndPilotStateAndIsActiveIsTrue(List<Long> pilotIds,
      PilotState pilotState);

  /**
   * SQL BETWEEN includes both bounds, so bounds of 100 and 200 match times 100 through 200; the
   * Long bounds are compared directly with the stored column.
   */
  @Query(
      nativeQuery = true,
      value =
          "select * from pilot_states where next_availability_time between ?1 and ?2 and is_active = 1")
  List<PilotStates> findByNextAvaialableTimeBetweenAndIsActive(Long startTime, Long endTime);

  List<PilotStates> findAllByIsActiveIsTrue();

  /**
   * The comparison is strict, so a row whose allocated-till time equals the argument is left out.
   */
  List<PilotStates> findByAllocatedTillTimeLessThanAndIsActiveIsTrue(DateTime allocatedTillTime);

  List<PilotStates> findByNextAvailableTimestampLessThanAndIsActiveIsTrue(
      DateTime nextAvailableTimeStamp);

  List<PilotStates> findAllByPilotIdIn(List<Long> pilotIds);

  List<PilotStates> findAllByParentHubIdAndPilotStateAndIsActive(
      Long parentHubId, PilotState pilotState, boolean isActive);

  List<PilotStates> findAllByPilotStateAndIsActiveTrue(PilotState pilotState);

  List<PilotStates> findAllByParentHubIdAndNextAvailableNodeTypeNotInAndIsActiveTrue(
      Long parentHubId, List<NodeType> nodeTypes);

  /**
   * Returns active rows of two kinds. The first is RUNNING_ON_TRIP or WAITING_AT_NODE pilots whose
   * next node is a PITSTOP other than their parent hub. The second is REST pilots whose
   * allocated_till_time differs from next_availability_time.
   */
  @Query(
      nativeQuery = true,
      value =
          "select * from pilot_states where is_active and ( (pilot_state='RUNNING_ON_TRIP' and next_available_node_id != parent_hub_id "
              + "and next_available_node_type = 'PITSTOP') or (pilot_state = 'WAITING_AT_NODE' and next_available_node_id != parent_hub_id "
              + "and next_available_node_type = 'PITSTOP') or "
              + "(pilot_state = 'REST' and allocated_till_time != next_availability_time))")
  List<PilotStates> getPilotStatesForAwayPitstops();

  List<PilotStates> findByParentHubIdAndIsActiveIsTrue(Long parentHubId);
}
