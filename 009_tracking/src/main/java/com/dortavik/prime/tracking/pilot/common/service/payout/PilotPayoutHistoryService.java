/*
 * Declares lookups and saves for PilotPayoutHistory records, returning one history per Long key as
 * a map.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;

import java.util.List;
import java.util.Map;

public interface PilotPayoutHistoryService {

        /**
         * Takes a single PilotPayoutStatus. The method below accepts a list of statuses.
         */
        Map<Long, PilotPayoutHistory> getPayoutIdToMostRecentPayoutHistoryByStatusMap(List<Long> payoutIds,
                                                                                      PilotPayoutStatus status);

        /**
         * Takes a List<Long> named payoutIds and a list of statuses, and returns one
         * PilotPayoutHistory per Long key.
         */
        Map<Long,PilotPayoutHistory> getPayoutTransactionIdToMostRecentPayoutHistoryByStatusMap(List<Long> payoutIds,
                                                                                       List<PilotPayoutStatus> status);
        void save(PilotPayoutHistory pilotPayoutHistory);
}
