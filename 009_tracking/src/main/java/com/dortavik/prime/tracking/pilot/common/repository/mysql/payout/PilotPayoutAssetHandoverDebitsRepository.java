/*
 * Reads active asset handover debits for a payout period, for all pilots or for one.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutAssetHandoverDebits;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutAssetHandoverDebitsRepository extends JpaRepository<PilotPayoutAssetHandoverDebits, Long> {
    List<PilotPayoutAssetHandoverDebits> findByPeriodIdAndIsActiveTrue(Long periodId);

    /**
     * Filters by both pilotId and periodId as well as the active flag.
     */
    List<PilotPayoutAssetHandoverDebits> findByPilotIdAndPeriodIdAndIsActiveTrue(Long pilotId, Long periodId);
}
