/*
 * Declares queries and calculations over PilotPayoutDutyReport records. These cover penalty and
 * late-reporting breakups per pilot and period, a penalty amount derived from deficit working
 * hours, duty report lookups by pilot, period and sub-period type, and a last-working-date helper.
 * Time ranges use Joda DateTime.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.DurationWisePenaltyDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDurationWisePenaltyBreakupDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutLateReportingBreakupDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface PilotPayoutDutyReportService {

        /**
         * Unlike getLateReportingBreakup below, this also takes a client name String.
         */
        List<PilotPayoutDurationWisePenaltyBreakupDto> getDurationWisePenaltyBreakup(Long pilotId, Long periodId,
                                                                                     PilotPayoutType payoutType,
                                                                                     PilotPayoutTransactionType transactionType, String clientName);

        List<PilotPayoutLateReportingBreakupDto> getLateReportingBreakup(Long pilotId, Long periodId,
                                                                         PilotPayoutType payoutType,
                                                                         PilotPayoutTransactionType transactionType);

    /**
     * Takes a DateTime range and returns a map from Long to List<Long>.
     */
    Map<Long, List<Long>> getPilotsWithNoDutiesBetween(DateTime startDate, DateTime endDate);

    /**
     * Takes a Long deficitWorkingHours and returns a boxed Integer amount.
     */
    Integer getPenaltyAmount(Long deficitWorkingHours);

    /**
     * Takes two duty report lists, a client name and two DateTime values, and returns a list of
     * DurationWisePenaltyDetailsDto.
     */
    List<DurationWisePenaltyDetailsDto> getDurationWisePenaltyDetails(
            List<PilotPayoutDutyReport> dutyReportList, List<PilotPayoutDutyReport> dutyReportListInputParam,
            String clientName, DateTime pilotReportingDate, DateTime terminalDate);

    /**
     * Parameter order is pilot id, sub-period type, then period id. PilotPayoutMetricsService
     * orders its equivalent lookup differently.
     */
    List<PilotPayoutDutyReport> getDutyReportsByPilotIdAndPeriodIdAndType(Long pilotId, PilotPayoutSubPeriodType subPeriodType, Long periodId);

    /**
     * Same lookup as above, narrowed by a PilotPayoutDutyState.
     */
    List<PilotPayoutDutyReport> getDutyReportsByPilotIdAndStateInDuration(Long pilotId, PilotPayoutSubPeriodType subPeriodType,
                                                                          Long periodId, PilotPayoutDutyState pilotPayoutDutyState);

    void saveList(List<PilotPayoutDutyReport> dutyReports);

    /**
     * Keyed by Long and grouping lists of duty reports, built from a list of duty ids.
     */
    Map<Long, List<PilotPayoutDutyReport>> findAllPilotPayoutDutyReportsWithDutyIdsIn
            (List<Long> pilotActivityBasedDutyIds);

    /**
     * Works on a report list the caller has already loaded, plus a terminal DateTime, rather than
     * querying by id.
     */
    DateTime getLastWorkingDateTimeForFnfPilot(List<PilotPayoutDutyReport> dutyReports, DateTime terminalDate);
}
