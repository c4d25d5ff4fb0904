/*
 * Spring Data repository for IvrDutyAcceptance rows keyed by Long id, with derived single-row
 * lookups.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.IvrDutyAcceptance;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IvrDutyAcceptanceRepository extends JpaRepository<IvrDutyAcceptance, Long> {

  /**
   * Top1 returns one row or null; with no ordering, which row comes back among several matches is
   * not fixed.
   */
  IvrDutyAcceptance findTop1ByRequestId(Long requestId);

  IvrDutyAcceptance findTop1ByDutyId(Long dutyId);
}
