/*
 * Spring Data JPA repository for PilotDutyTransaction whose queries come from the method names,
 * and every query skips rows whose active flag is not true.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDutyTransaction;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotDutyTransactionRepository extends JpaRepository<PilotDutyTransaction, Long> {

  /**
   * Returns the pilot's active row with one of the given types that has the latest startTime, or
   * null when none match.
   */
  PilotDutyTransaction findTop1ByPilotIdAndTransactionTypeInAndIsActiveIsTrueOrderByStartTimeDesc(Long pilotId, List<PilotDutyTransaction.PilotDutyTransactionType> transactionTypeList);

  List<PilotDutyTransaction> findByPilotTripIdAndIsActiveIsTrue(Long pilotTripId);

  List<PilotDutyTransaction> findByPilotTripIdInAndIsActiveIsTrue(List<Long> pilotTripIds);

}
