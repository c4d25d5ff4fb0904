/*
 * Spring Data JPA repository that reads pilot_state rows as PilotStateOld entities with an Integer
 * key. Most of its queries are native SQL that select pilots by hub code and pilot_status, skip
 * deleted rows, and return entities, pilot ids or a count.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.migration;

import com.dortavik.prime.tracking.pilot.common.model.mysql.migration.PilotStateOld;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

@Deprecated
public interface PilotStateOldRepository extends JpaRepository<PilotStateOld, Integer> {

  /**
   * deleted = 0 leaves out rows whose deleted column is null, while the two queries at the end of
   * the interface also accept null.
   */
  @Query(value = "select * from pilot_state where deleted = 0 order by pilot_id", nativeQuery = true)
  List<PilotStateOld> findAllByDeleted();

  @Query(value = "select * from pilot_state where pilot_status = 'AT_HOME' and current_hub = ?1 and deleted = 0", nativeQuery = true)
  List<PilotStateOld> findRestPilotsAtHub(String hubCode);

  @Query(value = "select * from pilot_state where pilot_status = 'AT_PITSTOP' and current_hub = ?1 and deleted = 0", nativeQuery = true)
  List<PilotStateOld> findNotAssignedPilotsSittingAtHub(String hubCode);

  @Query(value = "select * from pilot_state where pilot_status = 'PLANNED' and current_hub = ?1 and deleted = 0", nativeQuery = true)
  List<PilotStateOld> findAssignedPilotsSittingAtHub(String hubCode);

  /**
   * The same hubCode fills both ?1 slots, and a row with a null current_hub fails the <> test, so
   * it is not returned.
   */
  @Query(value = "select * from pilot_state where parent_hub = ?1 and current_hub <> ?1 and deleted = 0", nativeQuery = true)
  List<PilotStateOld> findHomePilotsAtOtherHubs(String hubCode);

  /**
   * Derived query that returns rows whose pilot id is in the list and whose deleted value equals
   * isDeleted.
   */
  List<PilotStateOld> findAllByPilotIdInAndDeleted(List<Integer> pilotIds, Boolean isDeleted);

  @Query(value = "select pilot_id from pilot_state where (parent_hub = ?1 or current_hub = ?1) and deleted = 0", nativeQuery = true)
  List<Integer> findAllByParentHubAndCurrentHub(String hubCode);

  @Query(value = "select * from pilot_state where (parent_hub = ?1 or current_hub = ?1) and (deleted = 0 or deleted is null)", nativeQuery = true)
  List<PilotStateOld> findAllPilotStateOldByParentHubAndCurrentHub(String hubCode);

  /**
   * Counts rows with a null deleted value as well, and returns the count as a BigInteger.
   */
  @Query(value = "select count(*) from pilot_state ps where" +
          " (ps.deleted = 0 or ps.deleted is null)", nativeQuery = true)
  BigInteger findTotalPilotStatesCountToMigrate();
}
