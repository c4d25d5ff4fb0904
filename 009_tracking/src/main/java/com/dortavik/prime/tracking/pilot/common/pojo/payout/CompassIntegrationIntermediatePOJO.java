/*
 * Holds one pilot payout transaction as a mutable Lombok bean: identifiers, status, pilot contact
 * and bank details, cashbook amounts, per-component payout values and the duty's expense journey
 * reports. Lombok generates a builder, getters, setters, a no-argument constructor and an
 * all-arguments constructor whose parameters follow field declaration order, so reordering fields
 * changes that constructor's signature.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import com.dortavik.prime.tracking.pilot.common.dto.DutyExpenseJourneyReport;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder builds through the all-arguments constructor, and fields it is not given stay null
 * because none carry a builder default.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CompassIntegrationIntermediatePOJO {

    /**
     * Every field uses a wrapper or reference type, so any of them can be null when unset and
     * readers must null-check before unboxing.
     */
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

    /**
     * Totals are Double, cashbook figures Integer and component values Float; the class keeps no
     * link between them, so setting one never updates another.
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

    private Integer cashlessDeductionAmountUploadedManually;

    /**
     * A null here makes unboxing, as in if (getIsTransactionEligibleForUpdate()), throw
     * NullPointerException.
     */
    private Boolean isTransactionEligibleForUpdate;

    private String ifscCode;

    private String bankAccountNumber;

    private String panNumber;

    private OnBoardingType onBoardingType;

    private Boolean isActive;

    private Float basePayoutValue;

    private Float cityAllowanceValue;

    private Float hiringBonusValue;

    private Float onTimeReportingValue;

    private Float singleDriverOnDoubleDriverRouteValue;

    private Float totalDistanceDrivenValue;

    private Float beatExtensionValue;

    private Float unsBonusValue;

    private Float mileageAdherenceValue;

    private Float tatAdherenceValue;

    private Float nightDutyValue;

    private Float festivalIncentiveValue;

    private Float weekendIncentiveValue;

    private Float availabilityBeforeAllocatedRestValue;

    private Float sectionHardshipIncentiveValue;

    private Float dutyHardshipValue;

    private Float cwhBonusIncentiveValue;

    private Float covidIncentiveValue;

    private Float lateReportingPenaltyValue;

    private Float vehicleDenialPenaltyValue;

    private Float notReportingPenaltyValue;

    private Float bonusEarnedValue;

    private Float bonusLostValue;

    private Float tyreCareIncentiveValue;

    private Float penaltyValue;

    private Float perfPenaltyValue;

    private Float advanceDeductionValue;

    /**
     * The list instance is stored and returned as given, so caller and holder share it.
     */
    private List<DutyExpenseJourneyReport> dutyExpenseJourneyReports;

}
