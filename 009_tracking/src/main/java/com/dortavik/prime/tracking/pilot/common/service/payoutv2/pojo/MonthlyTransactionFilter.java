/*
 * Holds the search criteria for monthly payout transactions. It takes the shared TransactionFilter
 * fields and adds a payout type, a single payout period or an all-periods switch, an
 * all-transaction-types switch, a window in epoch millis and a trip-count range. Every extra field
 * is a boxed type, so any criterion a caller leaves out stays null. Lombok generates getters and
 * setters for the extra fields, and the no-args constructor suits frameworks that fill the object
 * through setters.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Filter of the monthly (v1) payouts: one payout period (or all), one payout type (or all), and
 * optional trip-count and zero-trip window criteria.
 */
@Getter
@Setter
@NoArgsConstructor
public class MonthlyTransactionFilter extends TransactionFilter {

    private PilotPayoutType payoutType;

    private Long payoutPeriodId;

    private Boolean selectAllPayoutPeriods;

    private Boolean selectAllTransactionTypes;

    /** Epoch millis of the window in which the pilot must have had no duty. */
    private Long zeroTripsStartTime;

    /**
     * Closes the window opened by zeroTripsStartTime and is also in epoch millis; either end can
     * be null on its own.
     */
    private Long zeroTripsEndTime;

    private Integer minimumNumberOfTrips;

    private Integer maximumNumberOfTrips;

    /**
     * Lombok turns this constructor into a builder reached through childBuilder(), and any
     * argument left unset stays null. The first thirteen arguments go to TransactionFilter's
     * all-args constructor in that class's field order, so a change to that order must also be
     * made here. Several of those arguments share a type, such as the Strings and Booleans, so a
     * wrong order would still compile and put values in the wrong fields.
     */
    @Builder(builderMethodName = "childBuilder")
    public MonthlyTransactionFilter(DateTime startDate, DateTime endDate,
                                    String hubCode, PilotPayoutStatus status, String validStatusesString,
                                    String partialComment, String partialPilotCode,
                                    Boolean bankDetailsUpdated, Boolean panDetailsUpdated,
                                    Boolean isActive, String filterType, PilotPayoutTransactionType transactionType,
                                    Long pilotId, PilotPayoutType payoutType, Long payoutPeriodId,
                                    Boolean selectAllPayoutPeriods, Boolean selectAllTransactionTypes,
                                    Long zeroTripsStartTime, Long zeroTripsEndTime,
                                    Integer minimumNumberOfTrips, Integer maximumNumberOfTrips) {
        super(startDate, endDate, hubCode, status, validStatusesString, partialComment, partialPilotCode, bankDetailsUpdated,
                panDetailsUpdated, isActive, filterType, transactionType, pilotId);
        this.payoutType = payoutType;
        this.payoutPeriodId = payoutPeriodId;
        this.selectAllPayoutPeriods = selectAllPayoutPeriods;
        this.selectAllTransactionTypes = selectAllTransactionTypes;
        this.zeroTripsStartTime = zeroTripsStartTime;
        this.zeroTripsEndTime = zeroTripsEndTime;
        this.minimumNumberOfTrips = minimumNumberOfTrips;
        this.maximumNumberOfTrips = maximumNumberOfTrips;
    }
}
