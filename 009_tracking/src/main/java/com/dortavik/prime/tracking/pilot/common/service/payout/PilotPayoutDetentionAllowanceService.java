/*
 * Declares lookups and saves for PilotPayoutDetentionAllowance records. Reads are keyed by period
 * id and PilotPayoutSubPeriodType, optionally narrowed to pilot ids or grouped into a Long-keyed
 * map. getDatesForDetentionAllowanceCalculation returns a commons-lang3 Pair of Joda DateTime
 * built from a start, an end and the two payout enums.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface PilotPayoutDetentionAllowanceService {

    /**
     * Takes a raw String client name and returns a primitive boolean.
     */
    boolean isClientValid(String client);

    List<PilotPayoutDetentionAllowance> getByPeriodIdAndSubPeriodType(Long periodId,
                                                                      PilotPayoutSubPeriodType subPeriodType);

    /**
     * The same lookup as the method above, narrowed to the given pilot ids.
     */
    List<PilotPayoutDetentionAllowance> getByPeriodIdAndSubPeriodTypeForPilots
            (Long periodId, PilotPayoutSubPeriodType subPeriodType, List<Long> pilotIds);

    Map<Long, List<PilotPayoutDetentionAllowance>> getPilotToDetentionAllowanceMap
            (Long payoutPeriodId, PilotPayoutSubPeriodType pilotPayoutSubPeriodType);

    /**
     * The result is a commons-lang3 Pair, read through getLeft and getRight. Which side holds
     * which bound is set by the implementation, not the type.
     */
    Pair<DateTime, DateTime> getDatesForDetentionAllowanceCalculation(DateTime start, DateTime end,
                                                                      PilotPayoutType payoutType,
                                                                      PilotPayoutTransactionType transactionType);

    /**
     * Carries a period id and sub-period type alongside the list. The plain save below takes only
     * the list.
     */
    void saveDetentionAllowanceForPilots(List<PilotPayoutDetentionAllowance> detentionAllowanceList,
                                         Long periodId, PilotPayoutSubPeriodType subPeriodType);

    void save(List<PilotPayoutDetentionAllowance> allowances);
}
