/*
 * Spring Data JPA access to BonusMaster rows by id, plus one lookup of active bonus masters by hub
 * code and time window.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.BonusMaster;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BonusMasterRepository extends JpaRepository<BonusMaster, Long> {

  /**
   * Derived as hubCode in hubCodes, stored startTimestamp < first argument and stored endTimestamp
   * > second argument, with isActive true. Passing 150 for both matches a master spanning 100 to
   * 200.
   */
  List<BonusMaster> findByHubCodeInAndStartTimestampLessThanAndEndTimestampGreaterThanAndIsActiveTrue(
      List<String> hubCodes, Long startTimestamp, Long endTimestamp);

}
