package com.dortavik.prime.tracking.pilot.common.util.dateTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Calendar dates in IST.
 */
public final class DortavikDateUtil {

  private static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  private static final String DEFAULT_FORMAT = "dd MMM yyyy";

  private DortavikDateUtil() {
  }

  /**
   * Epoch millis of 00:00 IST of the day of dateTime.
   */
  public static Long getStartofTheDayAsEpoch(DateTime dateTime) {
    return dateTime.withZone(IST).withTimeAtStartOfDay().getMillis();
  }

  /**
   * Epoch millis of 00:00 IST on the first day of the current month.
   */
  public static Long getFirstDayOfMonthAsEpoch() {
    return DateTime.now(IST).withDayOfMonth(1).withTimeAtStartOfDay().getMillis();
  }

  /**
   * The date in IST as dd MMM yyyy, e.g. "05 Mar 2021".
   */
  public static String getFormattedDateTime(DateTime dateTime) {
    return getFormattedDateTime(dateTime, DEFAULT_FORMAT);
  }

  public static String getFormattedDateTime(DateTime dateTime, String pattern) {
    return DateTimeFormat.forPattern(pattern).withZone(IST).print(dateTime);
  }
}
