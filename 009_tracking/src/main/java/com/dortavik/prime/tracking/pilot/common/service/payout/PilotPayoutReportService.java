/*
 * Declares two report builders, each taking a TransactionFilter and returning a ReportWrapperDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

public interface PilotPayoutReportService {


        /**
         * Both methods declare throws Exception, so callers must handle checked failures.
         */
        ReportWrapperDto getPayoutReportForPeriodId(TransactionFilter filter) throws Exception;

        ReportWrapperDto getPilotPayoutReportForCompass(TransactionFilter filter) throws Exception;
}
