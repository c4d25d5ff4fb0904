package com.dortavik.prime.tracking.pilot.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

  /** Payout invoices print the amount in words with Indian grouping. */
  @Test
  public void amountInWordsUsesLakhAndCrore() {
    assertEquals("One Crore Two Lakh Thirty Four Thousand Five Hundred Sixty Seven",
        MathUtil.numberToWords(10234567L));
  }

  /** Mileage ratings are rounded half up to two decimals. */
  @Test
  public void twoDecimalRoundingIsHalfUp() {
    assertEquals(12.35, MathUtil.getTwoDecimalRoundOffValue(12.345), 0);
  }
}
