/*
 * Describes one cashbook debit deducted from a pilot's payout, linking the transaction to its
 * trip, vehicle, deduction type, creator and section.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * Unlike the asset handover debit breakup, this type also has setters, so its fields can change
 * after building, although the constructor stays package-private.
 */
@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"tripCode", "transactionId",
                                                                "transactionCreatedTimestamp", "vehicleNumber",
                                                                "deductionType", "createdBy", "section", "amount"
                                                               }
)))
@Setter
public class PilotPayoutCashbookDebitBreakUpDto {

    private String tripCode;
    private Long transactionId;
    private DateTime transactionCreatedTimestamp;
    private String vehicleNumber;
    private String deductionType;
    private String createdBy;
    private String section;
    private Double amount;
}
