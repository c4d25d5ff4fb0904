/*
 * Declares the processing steps for payout data. The first three steps share one parameter shape:
 * a previous payout period id, payout type, transaction type and a list of pilot ids.
 * Detention-allowance generation is offered per pilot id list or per pilot trip id list.
 * getInputParams builds a PilotPayoutCalculationInputParamsDto from duty reports over a Joda
 * DateTime range. processPayout is driven by three boolean flags.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;

import java.util.List;

import org.joda.time.DateTime;

public interface PilotPayoutDataProcessingService {

    /**
     * processRawData, processRecords and processCashBookRecords all take the same four arguments
     * in the same order. Swapping the enum arguments fails to compile, but swapping Long ids does
     * not.
     */
    void processRawData(Long previousPayoutPeriodId, PilotPayoutType payoutType,
                        PilotPayoutTransactionType transactionType, List<Long> pilotIds);

    void processRecords(Long previousPayoutPeriodId, PilotPayoutType payoutType,
                        PilotPayoutTransactionType transactionType, List<Long> pilotIds);

    void processCashBookRecords(Long previousPayoutPeriodId, PilotPayoutType payoutType, PilotPayoutTransactionType transactionType, List<Long> listOfPilotIds);

    /**
     * Takes a period id first and pilot ids second, then payout type and transaction type. The
     * processing methods above use a different order, with type before transaction type and pilot
     * ids last.
     */
    void generateDetentionAllowances(Long payoutPeriodId, List<Long> pilotIds,
                                     PilotPayoutType payoutType, PilotPayoutTransactionType transactionType);

    /**
     * Identical to the method above except that it takes pilot trip ids instead of pilot ids. Both
     * are List<Long>, so passing the wrong list still compiles.
     */
    void generateDetentionAllowancesByPilotTripIds(Long payoutPeriodId, List<Long> pilotTripIds,
                                                   PilotPayoutType payoutType, PilotPayoutTransactionType transactionType);

    /**
     * Takes two separate PilotPayoutDutyReport lists plus a Joda start and end DateTime, a pilot
     * id and a sub-period type.
     */
    PilotPayoutCalculationInputParamsDto getInputParams(List<PilotPayoutDutyReport> dutyReportList, List<PilotPayoutDutyReport>
            inputParamDutyReportList, DateTime startDate, DateTime endDate, Long pilotId, PilotPayoutSubPeriodType pilotPayoutSubPeriodType);

    /**
     * The three booleans, deleteExisting, saveInDb and generatePdf, are positional and of the same
     * type. A swapped argument compiles silently, so callers should match this order exactly.
     */
    void processPayout(PilotPayoutTransactionType defaultTransactionType, Long previousPayoutPeriodId,
                       boolean deleteExisting, boolean saveInDb, boolean generatePdf,
                       List<Long> listOfPilotIds);
}
