/*
 * Payout components, each with a display string and an editable flag fixed by the constructor;
 * getCalculationPriority derives a rank from declaration position, so inserting or moving a
 * constant shifts the rank of every constant after it.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

/**
 * name: display form of the constant, shown on payout screens and matched (ignoring case) against
 * the sub-type column of payout uploads. editable: true for components entered by hand through
 * payout uploads (their reference type is PAYOUT_UPLOAD_COMPONENT), false for computed ones.
 * Within one category, components are computed and listed in declaration order.
 */
public enum ComponentName {
  BASIC_SALARY("Basic salary", false),
  CARRY_FORWARD("Carry forward", false),
  OVERFLOW("Overflow", false),
  /**
   * CASHBOOK_MANUAL is editable while CASHBOOK just below it is computed, though both display
   * names start with Cashbook.
   */
  CASHBOOK_MANUAL("Cashbook manual", true),
  CASHBOOK("Cashbook", false),
  CASHLESS("Cashless", true),
  DUTY_HARDSHIP("Duty hardship", false),
  PER_DAY_HARDSHIP("Per day hardship", false),
  BONUS_EARNED("Bonus earned", false),
  BONUS_LOST("Bonus lost", false),
  LATE_REPORTING("Late reporting", false),
  NOT_REPORTED("Not reported", false),
  VEHICLE_DENIAL_PENALTY("Vehicle denial penalty", false),
  TYRE_CARE("Tyre care", false),
  CWH_BONUS("Cwh bonus", false),
  SECTION_HARDSHIP("Section hardship", false),
  SECTION_BONUS("Section bonus", false),
  /**
   * PENALTY is editable, whereas the specific penalty components further down, such as
   * LATE_REPORTING_PENALTY, are not.
   */
  PENALTY("Penalty", true),
  PERF("Perf", false),
  SECURITY_DEPOSIT("Security deposit", false),
  ADVANCE("Advance", false),
  COVID_BONUS("Covid bonus", false),
  BASE_PAYOUT("Base payout", false),
  CITY_ALLOWANCE("City allowance", false),
  HIRING_BONUS("Hiring bonus", false),
  FESTIVAL_INCENTIVE("Festival incentive", false),
  WEEKEND_INCENTIVE("Weekend incentive", false),
  ON_TIME_DUTY_REPORTING("On time duty reporting", false),
  NIGHT_DUTY("Night duty", false),
  TAT_ADHERENCE("Tat adherence", false),
  MILEAGE_ADHERENCE("Mileage adherence", false),
  UNS_BONUS("Uns bonus", false),
  DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER("Double driver route single driver", false),
  BEAT_EXTENSION("Beat extension", false),
  AVAILABILITY_BEFORE_ALLOCATED_REST("Availability before allocated rest", false),
  TOTAL_DISTANCE_DRIVEN("Total distance driven", false),
  DUTY_HOURS("Duty hours", false),
  /**
   * From FESTIVAL_DHAMAKA to DORTAVIK_PILOT_BONUS every component is editable, so all six come in
   * through payout uploads.
   */
  FESTIVAL_DHAMAKA("Festival dhamaka", true),
  DUTY_BONUS("Duty bonus", true),
  PAY_RATE("Pay rate", true),
  PAY_DAYS("Pay days", true),
  ADJ_PSWT("Adj pswt", true),
  DORTAVIK_PILOT_BONUS("Dortavik pilot bonus", true),
  REST_HOURS("Rest hours", false),
  LATE_REPORTING_PENALTY("Late reporting penalty", false),
  PERFORMANCE_BONUS("Performance bonus", true),
  DETENTION("Detention", false),
  CARRY_FORWARD_DEDUCTION("Carry forward deduction", false),
  RECOVERABLE_JOINING_BONUS("Recoverable joining bonus", false),
  DUTY_NOT_ACCEPTED_PENALTY("Duty not accepted penalty", false),
  LATE_REPORTED_PENALTY("Late reported penalty", false),
  NOT_REPORTED_PENALTY("Not reported penalty", false),
  ASSET_HANDOVER("Asset handover", false),
  OVER_FLOW_DEDUCTION("Over flow deduction", false),
  PENDING_HOLD_AMOUNT("Pending hold amount", false),
  PENDING_TRANSACTION2_AMOUNT("Pending transaction2 amount", false),
  MOBILE("Mobile", false),
  UNIFORM("Uniform", false),
  TOOLKIT("Toolkit", false),
  MOBILE_ADVANCE("Mobile advance", false),
  SALARY_ADVANCE("Salary advance", false),
  AROGYA("Arogya", false),
  /**
   * TDS keeps upper case in its display name, unlike the sentence form used by the other
   * constants.
   */
  TDS("TDS", false),
  MILEAGE_LOST("Mileage lost", false),
  /**
   * OTHERS is declared last of 65 constants, so its calculation priority is 64 + 1 = 65, the
   * highest.
   */
  OTHERS("Others", true);

  /**
   * Display text, distinct from the inherited name(): on BASIC_SALARY getName() gives "Basic
   * salary" while name() gives BASIC_SALARY.
   */
  private final String name;
  private final boolean editable;

  ComponentName(String name, boolean editable) {
    this.name = name;
    this.editable = editable;
  }

  public String getName() {
    return name;
  }

  /** Same display text as getName. */
  public String getValue() {
    return name;
  }

  public boolean isEditable() {
    return editable;
  }

  /** Declaration order, from 1. */
  public int getCalculationPriority() {
    // ordinal() starts at 0, so BASIC_SALARY gets 1 and CARRY_FORWARD 2.
    return ordinal() + 1;
  }
}
