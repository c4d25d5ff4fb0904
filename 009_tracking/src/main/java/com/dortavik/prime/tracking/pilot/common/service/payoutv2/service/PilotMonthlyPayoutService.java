package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotMonthlyPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppMonthlySummaryDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * There are two generateMonthlySummary overloads. One returns a PilotAppMonthlySummaryDto for the
 * app. The other returns a String and takes its data as three maps keyed by transaction id:
 * components, transactions and duty id sets. Year and month reach save and getPilotMonthlyPayout
 * as two Long values, but reach the summaries as one yearMonth String.
 */
public interface PilotMonthlyPayoutService {

    /**
     * Generates PilotAppMonthlySummaryDto containing summary of all payout components for a pilot in a given month.
     * Each component in summary is multiplied by corresponding value in PilotAppInputDto. This input value is generated for every
     * combination of pilotId and unitId
     *
     * @param pilotAppInputDto
     * @param summaryYearMonth
     * @return PilotAppMonthlySummaryDto
     */
    PilotAppMonthlySummaryDto generateMonthlySummary(PilotAppInputDto pilotAppInputDto, String summaryYearMonth);

    /**
     * Processes and save all transaction components for the specified pilot and month into MySql
     *
     * @param pilotId
     * @param year
     * @param month
     * @param monthlyComment
     */
    void save(Long pilotId, Long year, Long month, String monthlyComment);

    /**
     * Get all transaction components for a specified pilot in a given year and month
     *
     * @param pilotId
     * @param year
     * @param month
     * @return PilotMonthlyPayout
     */
    PilotMonthlyPayout getPilotMonthlyPayout(Long pilotId, Long year, Long month);

    /**
     * Generates yearMonth String of monthly summary
     *
     * @param pilotId
     * @param yearMonth
     * @param componentsByTxnId
     * @param transactionsById
     * @param dutyIdsByTxnId
     * @return
     */
    public String generateMonthlySummary(
            Long pilotId,
            String yearMonth,
            Map<Long, List<PilotPayoutComponent>> componentsByTxnId,
            Map<Long, PilotPayoutTransaction> transactionsById,
            Map<Long, Set<Long>> dutyIdsByTxnId
    );
}
