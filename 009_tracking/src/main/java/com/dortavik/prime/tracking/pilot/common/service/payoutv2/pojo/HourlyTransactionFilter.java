/*
 * Adds to the payout transaction filter the fields for hourly transactions: a duty id list held in
 * one string, an isCompassReport flag and an update-time range.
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

/**
 * Lombok's all-args constructor covers only the four fields declared here and leaves the inherited
 * filter fields unset. Only the builder constructor below fills both.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HourlyTransactionFilter extends TransactionFilter {

    private String dutyIdList;

    private Boolean isCompassReport;

    private DateTime updatedStartDate;

    private DateTime updatedEndDate;

    /** The builder also fills the inherited filter fields. */
    @Builder
    public HourlyTransactionFilter(DateTime startDate, DateTime endDate,
                                   String hubCode, PilotPayoutStatus status, String partialComment, String partialPilotCode,
                                   Boolean bankDetailsUpdated, Boolean panDetailsUpdated,
                                   Boolean isActive, String filterType, PilotPayoutTransactionType transactionType, String dutyIdList,
                                   String validStatusesString, Long pilotId, Boolean isCompassReport, DateTime updatedStartDate,
                                   DateTime updatedEndDate) {
        // The parameters are not in the parent's order, because dutyIdList and validStatusesString
        // sit elsewhere. The builder sets values by name, but direct callers must follow this
        // list's order.
        super(startDate, endDate, hubCode, status, validStatusesString, partialComment, partialPilotCode, bankDetailsUpdated,
                panDetailsUpdated, isActive, filterType, transactionType, pilotId);
        this.dutyIdList = dutyIdList;
        this.isCompassReport = isCompassReport;
        this.updatedStartDate = updatedStartDate;
        this.updatedEndDate = updatedEndDate;
    }
}
