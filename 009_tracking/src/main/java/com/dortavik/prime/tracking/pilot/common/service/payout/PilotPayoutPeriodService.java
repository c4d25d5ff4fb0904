/*
 * Declares operations on PilotPayoutPeriod records: processing a period for a user, listing all
 * periods, mapping ids to periods, and fetching by id or relative to another period.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;

import java.util.List;
import java.util.Map;

public interface PilotPayoutPeriodService {

        void processNewPayoutPeriod(Long payoutPeriodId, Long userId);

        List<PilotPayoutPeriod> getAllPayoutPeriods();

        Map<Long, PilotPayoutPeriod> getPayoutPeriodIdToPayoutPeriodMap(List<Long> pilotPayoutPeriodIds);

        PilotPayoutPeriod getMostRecentPayoutPeriod();

        PilotPayoutPeriod getById(Long payoutPeriodId);

        /**
         * Returns the earlier period's id as a Long.
         */
        Long getPreviousPayoutPeriodId(Long payoutPeriodId);

        /**
         * Returns a full PilotPayoutPeriod object, not an id.
         */
        PilotPayoutPeriod getNextPilotPayoutId(Long payoutPeriodId);
}
