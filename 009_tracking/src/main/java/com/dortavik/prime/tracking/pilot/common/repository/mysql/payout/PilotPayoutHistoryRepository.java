/*
 * Reads active payout history by payout or transaction, filtered by status, highest id first.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutHistoryRepository extends JpaRepository<PilotPayoutHistory, Long> {

    /**
     * Takes a single status, whereas the transaction query below accepts a list of statuses.
     */
    List<PilotPayoutHistory> findByPilotPayoutIdInAndStatusAndIsActiveTrueOrderByIdDesc(
            List<Long> pilotPayoutIds,PilotPayoutStatus filter);

    List<PilotPayoutHistory> findByPilotPayoutTransactionIdInAndStatusInAndIsActiveTrueOrderByIdDesc(
            List<Long> pilotPayoutTransactionIds,List<PilotPayoutStatus> filter);
}
