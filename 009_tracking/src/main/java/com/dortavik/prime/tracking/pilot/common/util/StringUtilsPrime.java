package com.dortavik.prime.tracking.pilot.common.util;

import java.util.Objects;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;

public final class StringUtilsPrime {

  private StringUtilsPrime() {
  }

  /**
   * The duration in the fields of periodType, in words: 90000000 ms with PeriodType.dayTime()
   * gives "1 day and 1 hour". Null gives null.
   */
  public static String getDurationStringFromMillis(Long millis, PeriodType periodType) {
    if (millis == null) {
      return null;
    }
    return PeriodFormat.getDefault().print(new Period(millis.longValue(), periodType));
  }

  /**
   * Null-safe equality; two nulls are equal.
   */
  public static boolean equals(String a, String b) {
    return Objects.equals(a, b);
  }
}
