/*
 * Spring Data JPA access to VariableBonusMaster rows, with one lookup of active masters whose
 * window encloses the given timestamps.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.VariableBonusMaster;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VariableBonusMasterRepository extends
    JpaRepository<VariableBonusMaster, Long> {

  /**
   * Both bounds are strict: stored startTimestamp < first argument and stored endTimestamp >
   * second argument.
   */
  List<VariableBonusMaster> findByStartTimestampLessThanAndEndTimestampGreaterThanAndIsActiveTrue(
      Long startTimestamp, Long endTimestamp);

}
