/*
 * Names each payout component with a display label and a flag for whether it is editable; the
 * label is read through getName and the flag through isEditable.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutComponentName {
  BASIC_SALARY("Basic Payout", false),
  DUTY_NOT_ACCEPTED_PENALTY("Trip Not Accepted Penalty", true),
  CARRY_FORWARD_DEDUCTION("Carry Forward Adjustments", false),
  OVER_FLOW_DEDUCTION("Overflow Adjustments", false), CASHBOOK("Cashbook", true),
  ASSET_HANDOVER("Asset Handover", true),
  LATE_REPORTED_PENALTY("Delay In Services Penalty", true),
  NOT_REPORTED_PENALTY("Not Reported", true),
  PENDING_TRANSACTION2_AMOUNT("Pending Transaction2 Amount", true),
  RECOVERABLE_JOINING_BONUS("Recoverable Joining Incentive", false),
  PENDING_HOLD_AMOUNT("Pending Hold Amount", false), AROGYA("Arogya+Perf", false),
  PERF("Perf", false),
  TDS("Tds", false),
  ASSET_LOSS("Asset Loss", true),
  LATE_REPORTING("Delay In Services",
      true), ADVANCE("Advance", true), UNIFORM("Uniform", true), MOBILE_ADVANCE(
      "Mobile Advance", true), SALARY_ADVANCE("Payout Advance", true),
  TOOLKIT("Toolkit", true), MOBILE("Mobile", true), CHALLAN("Challan", true), ACCIDENT(
      "Accident", true), INDISCIPLINE("Indiscipline", true),
  DIESEL_PILFERAGE("Diesel Pilferage", true), CASH_MISMATCH("Cash Mismatch",
      true), TRIP_CLOSURE_PENDING("Trip Closure Pending", true),
  /**
   * A label need not echo its constant: TRAINING displays as "SLA Discussion" and UNS as
   * "Unscheduled Stoppage", so lookups by label and by identifier differ.
   */
  TRAINING("SLA Discussion", true), FIXED1("Fixed 1", true), FIXED2("Fixed 2",
      true), DETENTION("Detention",
      true), UNS("Unscheduled Stoppage", true), UNAVAILABILITY("Unavailability",
      true), EXTRA_UNAVAILABILITY("Extra Unavailability", true),
  OTHERS("Others", true);

  /**
   * This field holds the label and shadows nothing in Enum: name() still yields the identifier,
   * such as PENDING_HOLD_AMOUNT, while getName yields "Pending Hold Amount".
   */
  private String name;
  private boolean isEditable;

  /**
   * The boxed Boolean is unboxed into the primitive field, so a null argument would throw; every
   * constant passes a literal.
   */
  PilotPayoutComponentName(final String name, final Boolean isEditable) {
    this.name = name;
    this.isEditable = isEditable;
  }

  public String getName() {
    return this.name;
  }

  public boolean isEditable() {
    return this.isEditable;
  }


}
