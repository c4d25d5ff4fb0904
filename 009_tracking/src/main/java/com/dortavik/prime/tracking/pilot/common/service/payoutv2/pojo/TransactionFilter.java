package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Criteria shared by the payout transaction filters (regular, relay, hourly, monthly, bonus,
 * security). Unset criteria stay null and are not applied.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TransactionFilter {

    private DateTime startDate;

    private DateTime endDate;

    private String hubCode;

    private PilotPayoutStatus status;

    /** Comma-separated statuses; when set it is used instead of {@link #status}. */
    private String validStatusesString;

    private String partialComment;

    private String partialPilotCode;

    private Boolean bankDetailsUpdated;

    private Boolean panDetailsUpdated;

    private Boolean isActive;

    private String filterType;

    private PilotPayoutTransactionType transactionType;

    private Long pilotId;
}
