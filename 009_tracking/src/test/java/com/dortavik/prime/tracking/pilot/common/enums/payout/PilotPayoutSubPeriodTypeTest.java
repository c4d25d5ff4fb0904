package com.dortavik.prime.tracking.pilot.common.enums.payout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class PilotPayoutSubPeriodTypeTest {

  /** Monthly runs are one sub-period whatever the transaction; FNF splits by transaction. */
  @Test
  public void subPeriodFollowsPayoutAndTransactionType() {
    assertEquals(PilotPayoutSubPeriodType.SUB_PERIOD_1, PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(PilotPayoutType.MONTHLY_PAYOUT,
            PilotPayoutTransactionType.MONTHLY_TRANSACTION_2));
    assertEquals(PilotPayoutSubPeriodType.SUB_PERIOD_2, PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(PilotPayoutType.FNF_PAYOUT,
            PilotPayoutTransactionType.MONTHLY_TRANSACTION_1));
    assertEquals(PilotPayoutSubPeriodType.SUB_PERIOD_3, PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(PilotPayoutType.FNF_PAYOUT,
            PilotPayoutTransactionType.MONTHLY_TRANSACTION_2));
  }

  /**
   * The monthly window is the whole month; the second FNF window is the next month to day 15. Both
   * in IST, whatever the zone the period is read in (here UTC, as the database gives it on a UTC
   * machine).
   */
  @Test
  public void payoutWindows() {
    DateTime start = new DateTime(2021, 3, 1, 0, 0, ChronosConstants.IST);
    DateTime end = new DateTime(2021, 3, 31, 23, 59, ChronosConstants.IST);
    Pair<DateTime, DateTime> month = PilotPayoutSubPeriodType.SUB_PERIOD_1
        .getDatesForPayoutCalculation(start.withZone(DateTimeZone.UTC),
            end.withZone(DateTimeZone.UTC));
    assertEquals(start, month.getLeft());
    assertEquals(new DateTime(2021, 4, 1, 0, 0, ChronosConstants.IST).minusMillis(1),
        month.getRight());
    Pair<DateTime, DateTime> fnf = PilotPayoutSubPeriodType.SUB_PERIOD_3
        .getDatesForPayoutCalculation(start.withZone(DateTimeZone.UTC),
            end.withZone(DateTimeZone.UTC));
    assertEquals(new DateTime(2021, 4, 1, 0, 0, ChronosConstants.IST), fnf.getLeft());
    assertEquals(new DateTime(2021, 4, 16, 0, 0, ChronosConstants.IST).minusMillis(1),
        fnf.getRight());
  }

  /** Callers compare by reference: the same Long means "no earlier period to look up". */
  @Test
  public void previousPeriodOfSecondFnfWindowIsThePeriodItself() {
    Long periodId = 4000L;
    assertSame(periodId, PilotPayoutSubPeriodType.SUB_PERIOD_3.getPreviousPayoutPeriodId(periodId));
    assertNotSame(periodId,
        PilotPayoutSubPeriodType.SUB_PERIOD_1.getPreviousPayoutPeriodId(periodId));
  }
}
