/*
 * Spring Data repository reading active MileageUstaad rows by id or by the time span they cover.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.MileageUstaad;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MileageUstaadRepo extends JpaRepository<MileageUstaad, Long> {

  MileageUstaad findByIdAndIsActiveIsTrue(Long id);

  /**
   * Keeps rows with start at or before the first argument and end at or after the second. Passing
   * the same instant t twice finds the active rows whose span includes t.
   */
  List<MileageUstaad> findByStartTimestampLessThanEqualAndEndTimestampGreaterThanEqualAndIsActiveIsTrue(DateTime startTimestamp, DateTime endTimestamp);

}
