/*
 * Spring Data JPA access to TripBonus rows, with list lookups by pilot trip ids and by a
 * last-updated time range.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TripBonusRepository extends JpaRepository<TripBonus, Long> {

  /**
   * Returns only rows that are both active and final.
   */
  List<TripBonus> findByPilotTripIdInAndIsActiveTrueAndIsFinalTrue(List<Long> pilotTripIds);

  List<TripBonus> findByLastUpdatedTimestampBetweenAndIsActiveIsTrue(
      DateTime startTimestamp, DateTime endTimestamp);
}
