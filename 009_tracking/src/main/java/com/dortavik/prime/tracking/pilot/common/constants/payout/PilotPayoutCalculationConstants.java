package com.dortavik.prime.tracking.pilot.common.constants.payout;

/**
 * Fixed numbers of the monthly (v1) payout calculation. No caller states these amounts; the
 * values below are plain defaults chosen when the class was rebuilt from its callers.
 */
public final class PilotPayoutCalculationConstants {

  /** Basic salary of a full month; pay days scale it pro rata. */
  public static final Double BASIC_MONTHLY_SALARY = 15000.0;

  /** Share of the basic earning paid in MONTHLY_TRANSACTION_1. */
  public static final Double PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE1 = 0.5;

  /** Share of the basic earning paid in MONTHLY_TRANSACTION_2; with phase 1 it makes the whole. */
  public static final Double PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE2 = 0.5;

  /** Share of the basic earning of an FNF payout that has a single transaction: all of it. */
  public static final Double PERCENTAGE_OF_BASIC_EARNING_FOR_FNF = 1.0;

  /**
   * Day of the month that splits the two FNF phases: the second FNF transaction covers the next
   * month from the 1st up to and including this day.
   */
  public static final Integer PHASE_DETERMINING_FACTOR_FOR_FNF = 15;

  /**
   * Day of the month on which a payout cycle starts (days before it belong to the cycle begun the
   * previous month), as the leave predicates state: 21.
   */
  public static final int PHASE1_PAYOUT_CALCULATION_DAY = 21;

  /** Amount of one penalty unit (duty not confirmed, reported late, not reported). */
  public static final Double DUTY_NOT_CONFIRMED_PENALTY = 100.0;

  /** Waiting after the last CWH out that is not paid as WFL detention: 2 hours. */
  public static final Long MINIMUM_WAIT_HOURS_FOR_WFL_PAYMENT_IN_MILLIS = 2 * 60 * 60 * 1000L;

  /** Time allowed between the responsible hub and the CWH, beyond the hop polyline: 30 minutes. */
  public static final Long RESPONSIBLE_HUB_TO_CWH_DISTANCE_IN_MILLIS = 30 * 60 * 1000L;

  private PilotPayoutCalculationConstants() {
  }
}
