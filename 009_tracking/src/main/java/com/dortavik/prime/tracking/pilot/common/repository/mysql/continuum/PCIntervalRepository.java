/*
 * Same window-overlap deletes as the raw interval repository, applied to PCInterval rows, plus a
 * finder that takes a list of pilots and one interval type.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.continuum.PCInterval;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PCIntervalRepository extends JpaRepository<PCInterval, String> {

  @Transactional
  void deleteByIdIn(List<String> ids);

  /**
   * Removes every interval overlapping the open window (from, to) for all pilots; intervals that
   * only touch an edge of the window stay.
   */
  @Transactional
  void deleteByEndTimestampAfterAndStartTimestampBefore(DateTime fromDateTime, DateTime toDateTime);

  @Transactional
  void deleteByEndTimestampAfterAndStartTimestampBeforeAndPilotIdIn(DateTime fromDateTime,
      DateTime toDateTime, List<Long> pilotIdList);

  /**
   * Both time comparisons are strict, so an interval ending exactly at fromDateTime is not
   * returned.
   */
  List<PCInterval> findByEndTimestampAfterAndStartTimestampBeforeAndPilotIdInAndIntervalType(
      DateTime fromDateTime, DateTime toDateTime, List<Long> pilotIdList,
      PCIntervalType intervalType);
}
