/*
 * Holds the values shown on one pilot's payout payslip: identity details, two phase amounts,
 * arrears, itemized deductions and the final payable amount. Amounts are Integers, and dates are
 * carried as Strings.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class PilotPayoutPayslipDto {
    Long pilotPayoutId;
    String pilotName;
    String pilotCode;
    String totalPayDays;
    String month;
    String pancardNo;
    String doj;
    String phase1ProcessedDate;
    String phase2ProcessedDate;
    Integer phase1FixedAmount;
    Integer phase1PayableAmount;
    Integer phase2FixedAmount;
    Integer phase2PayableAmount;
    Integer totalArears;
    Integer payoutFixedAmount;
    Integer payableAmountWithArrears;
    Integer premiumArogya;
    Integer contributionPerf;
    Integer cashAdvance;
    Integer dna;
    Integer lateReporting;
    Integer notReportedDuty;
    Integer uniform;
    Integer otherDeductions;
    Integer totalDeductions;
    Integer totalPayableAmount;
    String totalPayableAmountInWords;
    Integer nextVersionNumber;
}
