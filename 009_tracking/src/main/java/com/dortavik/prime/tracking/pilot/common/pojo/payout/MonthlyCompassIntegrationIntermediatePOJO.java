/*
 * Holds one pilot's monthly figures (duty and trip counts, day tallies, payout and deduction
 * amounts, bank and tax identifiers, period bounds and status) as a plain mutable carrier; Lombok
 * generates private fields, accessors, both constructors and a builder, and the class has no logic
 * of its own.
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
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

/**
 * The all-args constructor takes its parameters in field declaration order, so reordering or
 * inserting fields shifts every positional caller.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MonthlyCompassIntegrationIntermediatePOJO {

  Long pilotId;
  String pilotName;
  String pilotCode;
  String pilotContact;
  String parentHub;
  Integer totalDuties;
  Integer totalTrips;
  Integer totalDutiesNotAccepted;
  /**
   * Day tallies and money amounts are Strings, so any parsing, rounding or summing happens in
   * callers, and the wrapper types leave unset fields null.
   */
  String maxAvailableDays;
  String totalAvailableDays;
  String totalOnSpecialDutyDays;
  String totalLeaves;
  Integer maxLeavesAllowed;
  String totalUnpaidLeaves;
  String totalAbsentDays;
  String totalInactiveDays;
  String totalPayDays;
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
  DateTime datOfJoining;
  String bankAccountNumber;
  String ifscCode;
  String panNumber;
  String remarks;
  DateTime startTime;
  DateTime endTime;
  PilotPayoutTransactionType transactionType;
  OnBoardingType onBoardingType;
  /**
   * For a Boolean wrapper field, Lombok names the getter getIsActive rather than isIsActive.
   */
  Boolean isActive;
}
