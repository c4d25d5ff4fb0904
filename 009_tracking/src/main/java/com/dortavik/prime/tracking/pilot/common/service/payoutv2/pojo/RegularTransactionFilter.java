/*
 * Extends TransactionFilter with a duty id list, a report flag and an updated-time window. The
 * builder comes from the explicit constructor, so one builder sets the parent's thirteen criteria
 * and these four fields together.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RegularTransactionFilter extends TransactionFilter {

    /**
     * Kept as one string; this class neither splits nor checks it.
     */
    private String dutyIdList;

    private Boolean isCompassReport;

    /**
     * A window of its own, separate from the startDate/endDate handed to the parent.
     */
    private DateTime updatedStartDate;

    private DateTime updatedEndDate;

    @Builder
    public RegularTransactionFilter(DateTime startDate, DateTime endDate,
                                    String hubCode, PilotPayoutStatus status, String partialComment, String partialPilotCode,
                                    Boolean bankDetailsUpdated, Boolean panDetailsUpdated,
                                    Boolean isActive, String filterType, PilotPayoutTransactionType transactionType, String dutyIdList,
                                    String validStatusesString, Long pilotId, Boolean isCompassReport, DateTime updatedStartDate,
                                    DateTime updatedEndDate) {
        // validStatusesString moves up to fifth place to fit the parent's parameter order; several
        // neighbours are Strings, so a swap would still compile but mis-assign values.
        super(startDate, endDate, hubCode, status, validStatusesString, partialComment, partialPilotCode, bankDetailsUpdated,
                panDetailsUpdated, isActive, filterType, transactionType, pilotId);
        this.dutyIdList = dutyIdList;
        this.isCompassReport = isCompassReport;
        this.updatedStartDate = updatedStartDate;
        this.updatedEndDate = updatedEndDate;
    }
}
