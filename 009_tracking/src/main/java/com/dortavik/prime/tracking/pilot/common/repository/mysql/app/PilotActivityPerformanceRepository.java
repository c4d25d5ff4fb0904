/*
 * Spring Data JPA repository for PilotActivityPerformance rows keyed by Long id, whose queries are
 * derived from the method names. It looks rows up by activity id, and finds active rows created
 * before a given time that still lack a distance or actual distance.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotActivityPerformance;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotActivityPerformanceRepository extends JpaRepository<PilotActivityPerformance, Long> {

  /**
   * Returns one row for the activity, or null if there is none; with no ordering, which row comes
   * back when several share the activity id is not fixed.
   */
  PilotActivityPerformance findTop1ByActivityId(Long activityId);

  List<PilotActivityPerformance> findByActivityIdIn(List<Long> activityIds);

  List<PilotActivityPerformance> findByCreatedTimestampLessThanAndDistanceActualIsNullAndIsActiveTrue(DateTime createdTimestamp);

  List<PilotActivityPerformance> findByCreatedTimestampLessThanAndDistanceIsNullAndIsActiveTrue(DateTime createdTimestamp);

}
