/*
 * Reads active cashbook debits of one payout period and sub-period, for all pilots, a set of
 * pilots, or a single pilot. All three methods need the sub-period type, so debits of other
 * sub-periods in the same period are never returned.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutCashbookDebit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutCashbookDebitRepository extends JpaRepository<PilotPayoutCashbookDebit, Long> {
    /**
     * Restricts the result to pilots in the list; the period and sub-period must both match
     * exactly.
     */
    List<PilotPayoutCashbookDebit> findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveIsTrue(
            Long periodId, PilotPayoutSubPeriodType subPeriodType, List<Long> pilotIds);

    List<PilotPayoutCashbookDebit> findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveIsTrue(
            Long periodId, PilotPayoutSubPeriodType subPeriodType);

    /**
     * Single-pilot form of the query above; it still returns a list, since one pilot can have
     * several debits.
     */
    List<PilotPayoutCashbookDebit> findByPilotIdAndPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(
    		Long pilotId, Long periodId, PilotPayoutSubPeriodType subPeriodType);
}
