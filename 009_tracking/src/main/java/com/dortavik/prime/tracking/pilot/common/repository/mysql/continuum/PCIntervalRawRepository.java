/*
 * Stores and clears raw PC intervals keyed by a String id, with per-pilot overlap lookups and bulk
 * deletes over a time window, optionally limited to a list of pilots.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.continuum.PCIntervalRaw;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PCIntervalRawRepository extends JpaRepository<PCIntervalRaw, String> {

  /**
   * Derived deletes load the matching entities and remove them one by one, which needs the
   * transaction declared here.
   */
  @Transactional
  void deleteByIdIn(List<String> ids);

  /**
   * Overlap test: an interval matches when it ends after the first time and starts before the
   * second, so pass the window start first; for a window 10 to 20, an interval 5 to 10 is skipped
   * and 5 to 11 is kept.
   */
  List<PCIntervalRaw> findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThan(Long pilotId,
      DateTime endTimeStamp, DateTime startTime);

  List<PCIntervalRaw> findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThanAndIntervalType(
      Long pilotId, DateTime endTimeStamp, DateTime startTime, PCIntervalType intervalType);

  @Transactional
  void deleteByEndTimestampAfterAndStartTimestampBefore(DateTime fromDateTime, DateTime toDateTime);

  @Transactional
  void deleteByEndTimestampAfterAndStartTimestampBeforeAndPilotIdIn(DateTime fromDateTime,
      DateTime toDateTime, List<Long> pilotIdList);
}
