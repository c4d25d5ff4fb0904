/*
 * Spring Data JPA repository for pilots' next-call rows, read for one pilot or for a batch of
 * pilot ids, mostly limited to active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotNextCall;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotNextCallRepository extends JpaRepository<PilotNextCall, Long> {

  List<PilotNextCall> findByPilotIdAndIsActiveIsTrue(Long pilotId);

  List<PilotNextCall> findByPilotIdInAndIsActiveIsTrue(List<Long> pilotIds);

  /**
   * The comparison is strict, so a row whose next-call timestamp equals the given instant is not
   * returned.
   */
  List<PilotNextCall> findByPilotIdInAndNextCallTimestampBeforeAndIsActiveIsTrue(List<Long> pilotIds, DateTime nextCallTimestamp);

  /**
   * Rows of [pilot id, epoch millis of the pilot's latest next-call update], one per pilot.
   */
  @Query(value = "select pilot_id, max(last_updated_timestamp) from pilot_next_call "
      + "where pilot_id in (:pilotIds) group by pilot_id", nativeQuery = true)
  List<Object[]> findPilotIdToLastCalledTimestamp(@Param("pilotIds") List<Long> pilotIds);

  /**
   * Of the pilot's active rows, returns the one with the highest last-updated timestamp, or null
   * when there is none.
   */
  PilotNextCall findTopByPilotIdAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(Long pilotId);

}
