/*
 * Spring Data JPA repository for PilotActivityUns rows, with one native query for considerable
 * toll or checkpost stoppages of active activities.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotActivityUns;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PilotActivityUnsRepository extends JpaRepository<PilotActivityUns, Long> {

  /**
   * Completion time must fall after ?1 and at or before ?2; grouping by node and activity returns
   * one row per distinct node per activity.
   */
  @Query(nativeQuery = true, value = "select pau.* from pilot_activity_uns pau "
      + " left join pilot_activity pa "
      + " on pa.id = pau.activity_id "
      + " where  pa.is_active = 1 and "
      + " pa.actual_completion_time > ?1 and pa.actual_completion_time <= ?2 "
      + "  and pau.is_considerable = 1 and (pau.stoppage_type = 'STOPPED_AT_TOLL' or "
      + " pau.stoppage_type = 'STOPPED_AT_CHECKPOST') group by node_identified,activity_id ")
  List<PilotActivityUns> findActivitiesInLastDayWithExtraStoppage(Long startTime, Long endTime);
}
