/*
 * A mutable per-pilot payout report row with Lombok getters and setters and the default
 * no-argument constructor. The fields have no access modifier, so code in the same package can
 * also read and write them directly. Counts of duties, trips and allowed leaves are Integers,
 * while the day totals and money amounts are kept as Strings.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class PilotPayoutReportDto {
  Long pilotId;
  String pilotName;
  String pilotCode;
  String pilotContact;
  String parentHub;
  Integer totalDuties;
  Integer totalTrips;
  Integer totalDutiesNotAccepted;
  String maxAvailableDays;
  String totalAvailableDays;
  String totalOnSpecialDutyDays;
  String totalLeaves;
  Integer maxLeavesAllowed;
  String totalUnpaidLeaves;
  String totalAbsentDays;
  String totalInactiveDays;
  String totalPayDays;
  String totalNonPayableDngDays;
  /**
   * This is a String, so summing or comparing amounts needs parsing first.
   */
  String totalPayoutAmount;
  PilotPayoutStatus payoutStatus;
  String initialPayoutAmount;
  String totalArrearsAmount;
  String detentionAllowance;
  String totalUniformAllowance;
  String totalMobileReimbursement;
  String dutyNotAcceptedDeduction;
  String lateReportedDeduction;
  String notReportedDeduction;
  String advanceSalaryDeduction;
  String mobileAdvanceDeduction;
  String cashbookDeduction;
  String assetHandoverDeduction;
  String penaltyReceivedFromField;
  String mobileDeduction;
  String uniformDeduction;
  String toolkitDeduction;
  String arogyaDeduction;
  String perfDeduction;
  String tdsDeduction;
  String totalDeduction;
  String carryForwardDeduction;
  String overFlowDeduction;
  /**
   * The name is kept as is, so Lombok generates getDatOfJoining and setDatOfJoining.
   */
  DateTime datOfJoining;
  String bankAccountNumber;
  String ifscCode;
  String panNumber;
  String remarks;
  /**
   * These are Joda DateTime values, like datOfJoining, rather than java.time types.
   */
  DateTime startTime;
  DateTime endTime;
  PilotPayoutTransactionType transactionType;
  Long pilotPayoutTransactionId;
}
