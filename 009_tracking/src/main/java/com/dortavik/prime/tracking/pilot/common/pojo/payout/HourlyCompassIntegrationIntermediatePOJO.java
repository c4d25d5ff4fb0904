/*
 * Mutable holder for one payout transaction's identifiers, status, timing, pilot and bank details,
 * and amount figures. Lombok generates both constructors, a builder, and getters and setters for
 * every field, and no field is validated or defaulted.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-args constructor takes parameters in field declaration order, so reordering or
 * inserting fields changes its signature for positional callers.
 */
@AllArgsConstructor(access=AccessLevel.PUBLIC)
@Builder
@Getter
@Setter
@NoArgsConstructor
public class HourlyCompassIntegrationIntermediatePOJO {
    private Long transactionId;
    private Long dutyId;
    private PilotPayoutStatus status;
    private PilotPayoutTransactionType transactionType;
    private Long transactionStartTime;
    private Long transactionEndTime;
    private String comments;
    private String pilotCode;
    private String contact;
    private String hub;
    private String pilotName;
    private Long lastUpdatedBy;
    private String section;
    private Long dutyHours;
    private Long restHours;
    /**
     * These two totals are Double while the cashbook and uploaded figures below are Integer, so
     * combining them needs a type conversion.
     */
    private Double totalAmountBeforeManualIntervention;
    private Double totalUpdatedAmount;
    private Integer cashbookAmountBySystem;
    private Integer cashbookArrearsAmountUploadedManually;
    private Integer cashbookDeductionAmountUploadedManually;
    private Integer totalUploadedDeductionExcludingCashbook;
    private Integer totalUploadedArrearsExcludingCashbook;
    private Integer totalOverflowDeduction;
    private Integer totalCarryForwardDeductionExcludingCashbook;
    private Integer totalCashbookCarryForwardDeduction;
    /**
     * Boxed Boolean may be null; unboxing it in a condition throws NullPointerException.
     */
    private Boolean isTransactionEligibleForUpdate;
    private String ifscCode;
    private String bankAccountNumber;
    private String panNumber;
    private OnBoardingType onBoardingType;
    /**
     * Boxed like the flag above, so a null value also throws on unboxing.
     */
    private Boolean isActive;
}
