package com.dortavik.prime.tracking.pilot.common.enums.payout;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * The part of a payout period that one run of payout data covers, one per (payout type,
 * transaction type) pair:
 * SUB_PERIOD_1 the monthly payout (no transaction type), the whole month of the period;
 * SUB_PERIOD_2 the first FNF transaction, the same whole month;
 * SUB_PERIOD_3 the second FNF transaction, the next month from day 1 up to the
 * PHASE_DETERMINING_FACTOR_FOR_FNF day.
 * Stored by name, so constants must not be renamed.
 */
public enum PilotPayoutSubPeriodType {
  SUB_PERIOD_1(PilotPayoutType.MONTHLY_PAYOUT, null),
  SUB_PERIOD_2(PilotPayoutType.FNF_PAYOUT, PilotPayoutTransactionType.MONTHLY_TRANSACTION_1),
  SUB_PERIOD_3(PilotPayoutType.FNF_PAYOUT, PilotPayoutTransactionType.MONTHLY_TRANSACTION_2);

  private final PilotPayoutType payoutType;
  private final PilotPayoutTransactionType transactionType;

  PilotPayoutSubPeriodType(PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType) {
    this.payoutType = payoutType;
    this.transactionType = transactionType;
  }

  public PilotPayoutType getPayoutType() {
    return payoutType;
  }

  public PilotPayoutTransactionType getTransactionType() {
    return transactionType;
  }

  /**
   * A monthly payout is always SUB_PERIOD_1, whatever the transaction type. An FNF payout is
   * SUB_PERIOD_3 for MONTHLY_TRANSACTION_2 and SUB_PERIOD_2 otherwise (also for a null type). A
   * null payout type gives null.
   */
  public static PilotPayoutSubPeriodType getSubPeriodFromPayoutTypeAndTransactionType(
      PilotPayoutType payoutType, PilotPayoutTransactionType transactionType) {
    if (PilotPayoutType.MONTHLY_PAYOUT.equals(payoutType)) {
      return SUB_PERIOD_1;
    }
    if (PilotPayoutType.FNF_PAYOUT.equals(payoutType)) {
      return PilotPayoutTransactionType.MONTHLY_TRANSACTION_2.equals(transactionType)
          ? SUB_PERIOD_3 : SUB_PERIOD_2;
    }
    return null;
  }

  /**
   * The period whose data comes before this sub-period's window. SUB_PERIOD_3 lies in the month
   * after the period, so its previous data is the period itself: the same Long instance is
   * returned, and callers compare by reference to tell the two cases apart. For the others the
   * previous period is taken as id - 1; callers that hold the period service resolve the actual
   * previous active period instead.
   */
  public Long getPreviousPayoutPeriodId(Long payoutPeriodId) {
    if (this == SUB_PERIOD_3) {
      return payoutPeriodId;
    }
    return payoutPeriodId - 1;
  }

  /**
   * Window of duty data for this sub-period, in IST. SUB_PERIOD_1 and SUB_PERIOD_2: the month of
   * periodEnd, 1st 00:00:00.000 to its last millisecond. SUB_PERIOD_3: the next month from the 1st
   * to the last millisecond of day PHASE_DETERMINING_FACTOR_FOR_FNF.
   */
  public Pair<DateTime, DateTime> getDatesForPayoutCalculation(DateTime periodStart,
      DateTime periodEnd) {
    DateTime startTime;
    DateTime endTime;
    if (this == SUB_PERIOD_3) {
      startTime = periodEnd.withZone(ChronosConstants.IST).plusMonths(1).withDayOfMonth(1)
          .withTimeAtStartOfDay();
      endTime = startTime.withDayOfMonth(
          PilotPayoutCalculationConstants.PHASE_DETERMINING_FACTOR_FOR_FNF.intValue() + 1)
          .minusMillis(1);
    } else {
      startTime = periodEnd.withZone(ChronosConstants.IST).withDayOfMonth(1)
          .withTimeAtStartOfDay();
      endTime = startTime.plusMonths(1).minusMillis(1);
    }
    return Pair.of(startTime, endTime);
  }
}
