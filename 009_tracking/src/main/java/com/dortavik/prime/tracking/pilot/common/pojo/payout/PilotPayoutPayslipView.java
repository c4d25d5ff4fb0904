/*
 * Carries the values for one pilot's payout payslip, built as a PdfView subclass so the file name,
 * uid and HTML resource path travel with the data. A builder generated from the constructor fills
 * every field, and the three inherited values go to the superclass. No value is checked, derived
 * or formatted here.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for each field declared here, so any value can still change
 * after building.
 */
@Getter
@Setter
public class PilotPayoutPayslipView extends PdfView {

  private Long pilotPayoutId;
  private String pilotName;
  private String pilotCode;
  /**
   * The pay days, month and dates are kept as text exactly as passed in, with no parsing.
   */
  private String totalPayDays;
  private String month;
  private String pancardNo;
  private String doj;

  private String phase1ProcessedDate;
  private String phase2ProcessedDate;

  /**
   * Amounts are Integer wrappers, so any of them is null when the builder leaves it unset.
   */
  private Integer phase1FixedAmount;
  private Integer phase1PayableAmount;
  private Integer phase2FixedAmount;
  private Integer phase2PayableAmount;

  private Integer totalArears;
  private Integer payoutFixedAmount;
  private Integer payableAmountWithArrears;

  private Integer premiumArogya;
  private Integer contributionPerf;
  private Integer cashAdvance;
  private Integer dna;
  private Integer lateReporting;
  private Integer notReportedDuty;
  private Integer uniform;
  private Integer otherDeductions;
  /**
   * This total is stored as given. Nothing here sums the deduction fields above, so the caller
   * must keep them consistent.
   */
  private Integer totalDeductions;

  /**
   * The payable total and its wording are also set independently of each other and of the other
   * amounts.
   */
  private Integer totalPayableAmount;
  private String totalPayableAmountInWords;

  private Integer nextVersionNumber;

  private String logoImgPath;


  @Builder
  public PilotPayoutPayslipView(Long pilotPayoutId, String pilotName, String pilotCode,
      String totalPayDays,
      String month, String pancardNo, String doj, String phase1ProcessedDate,
      String phase2ProcessedDate,
      Integer phase1FixedAmount, Integer phase1PayableAmount, Integer phase2FixedAmount,
      Integer phase2PayableAmount, Integer totalArears, Integer payoutFixedAmount,
      Integer payableAmountWithArrears, Integer premiumArogya, Integer contributionPerf,
      Integer cashAdvance, Integer dna, Integer lateReporting, Integer notReportedDuty,
      Integer uniform, Integer otherDeductions, Integer totalDeductions,
      Integer totalPayableAmount, String totalPayableAmountInWords,
      Integer nextVersionNumber, String logoImgPath, Long uid,
      String htmlResourcePath, String newFileName) {
    // The superclass call must come first in Java. Its argument order (newFileName, uid,
    // htmlResourcePath) differs from this constructor's parameter order.
    super(newFileName, uid, htmlResourcePath);
    this.pilotPayoutId = pilotPayoutId;
    this.pilotName = pilotName;
    this.pilotCode = pilotCode;
    this.totalPayDays = totalPayDays;
    this.month = month;
    this.pancardNo = pancardNo;
    this.doj = doj;
    this.phase1ProcessedDate = phase1ProcessedDate;
    this.phase2ProcessedDate = phase2ProcessedDate;
    this.phase1FixedAmount = phase1FixedAmount;
    this.phase1PayableAmount = phase1PayableAmount;
    this.phase2FixedAmount = phase2FixedAmount;
    this.phase2PayableAmount = phase2PayableAmount;
    this.totalArears = totalArears;
    this.payoutFixedAmount = payoutFixedAmount;
    this.payableAmountWithArrears = payableAmountWithArrears;
    this.premiumArogya = premiumArogya;
    this.contributionPerf = contributionPerf;
    this.cashAdvance = cashAdvance;
    this.dna = dna;
    this.lateReporting = lateReporting;
    this.notReportedDuty = notReportedDuty;
    this.uniform = uniform;
    this.otherDeductions = otherDeductions;
    this.totalDeductions = totalDeductions;
    this.totalPayableAmount = totalPayableAmount;
    this.totalPayableAmountInWords = totalPayableAmountInWords;
    this.nextVersionNumber = nextVersionNumber;
    this.logoImgPath = logoImgPath;
  }
}
