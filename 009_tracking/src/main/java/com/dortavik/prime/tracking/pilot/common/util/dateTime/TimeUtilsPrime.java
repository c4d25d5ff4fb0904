package com.dortavik.prime.tracking.pilot.common.util.dateTime;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Contains utility methods
 * to be used when dealing with date-time objects.
 */
public class TimeUtilsPrime {

  // Indian +5:30 timezone offset.
  public static final DateTimeZone INDIAN_TIME_ZONE = DateTimeZone.forOffsetHoursMinutes(5, 30);

  public static final long MILLIS_IN_MINUTE = 60 * 1000;

  public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;

  public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;

  public static final long MILLIS_IN_SECOND = 1000;

  /**
   * A fixed 30-day month, not calendar-aware.
   */
  public static final long MILLIS_IN_MONTH = 30 * MILLIS_IN_DAY;

  public static final double MINUTES_IN_HOURS = 60.0;

  public static final String[] monthList = {
      "Jan",
      "Feb",
      "Mar",
      "Apr",
      "May",
      "Jun",
      "Jul",
      "Aug",
      "Sep",
      "Oct",
      "Nov",
      "Dec"
  };

  /**
   * Returns not null earlier time.
   *
   * @param t1
   *     DateTime
   * @param t2
   *     DateTime
   * @return DateTime
   */
  public static DateTime getNotNullEarlier(DateTime t1, DateTime t2) {
    // Returns whichever argument is not null. When both are present, the earlier one wins, and a
    // tie returns t1. Both null gives null.
    if (t1 != null && ((t1 == null || t2 == null) || !t1.isAfter(t2))) {
      return t1;
    }
    return t2;
  }

  /**
   * Returns not null later time.
   *
   * @param t1
   *     DateTime
   * @param t2
   *     DateTime
   * @return DateTime
   */
  public static DateTime getNotNullLater(DateTime t1, DateTime t2) {
    // Returns whichever argument is not null. When both are present, the later one wins, and a tie
    // returns t1. Both null gives null.
    if (t1 != null && ((t1 == null || t2 == null) || !t1.isBefore(t2))) {
      return t1;
    }
    return t2;
  }

  /**
   * Gets days.
   *
   * @param startTime
   *     DateTime
   * @param endTime
   *     DateTime
   * @return days
   */
  public static int getDays(DateTime startTime, DateTime endTime) {
    if (startTime == null || endTime == null) {
      return 0;
    }
    // Integer division truncates to whole hours before rounding to days. For example, 35h59m
    // becomes 35h, and 35/24 ≈ 1.46 rounds to 1 day, while 36h gives 1.5, which rounds to 2.
    long hrs = (endTime.getMillis() - startTime.getMillis()) / MILLIS_IN_HOUR;
    return Math.round(hrs / 24.0f);
  }

  /**
   * Gets hours.
   *
   * @param startTime
   *     DateTime
   * @param endTime
   *     DateTime
   * @return hrs
   */
  public static int getHrs(DateTime startTime, DateTime endTime) {

    if (startTime == null || endTime == null) {
      return 0;
    }
    // Rounds to the nearest hour, so a 90-minute span gives 2. A missing endpoint yields 0, not
    // null.
    return Math.round(((float) (endTime.getMillis() - startTime.getMillis()) / MILLIS_IN_HOUR));
  }

  /**
   * Gets mins.
   *
   * @param startTime
   *     DateTime
   * @param endTime
   *     DateTime
   * @return mins
   */
  public static Integer getMins(DateTime startTime, DateTime endTime) {
    if (startTime == null || endTime == null) {
      return null;
    }
    // Unlike getDays and getHrs, a missing endpoint yields null here, not 0.
    return Math.round(((float) (endTime.getMillis() - startTime.getMillis()) / MILLIS_IN_MINUTE));
  }

  /**
   * Gets cron expression.
   *
   * @param dateTime
   *     DateTime
   * @return cronExpression
   */
  public static String getCronExpression(DateTime dateTime) {

    // Seven space-separated fields: second (always 0), minute, hour, day of month, month, day of
    // week (*) and year. The values come from dateTime's own zone.
    String cronExpression =
        "0 " + dateTime.getMinuteOfHour() + " " + dateTime.getHourOfDay() + " " + dateTime
            .getDayOfMonth() + " " + dateTime.getMonthOfYear() + " * " + dateTime.getYear();
    return cronExpression;
  }

  /**
   * Gets ist date time.
   *
   * @param dateTime
   *     DateTime
   * @return ist date time
   */
  public static DateTime getISTDateTime(DateTime dateTime) {
    return dateTime.toDateTime(ChronosConstants.IST);
  }

  /**
   * Gets previous day date time.
   *
   * @param dateTime
   *     DateTime
   * @return previous day date time
   */
  public static DateTime getPreviousDayDateTime(DateTime dateTime) {
    // Always gives midnight at the start of the previous day in +5:30, whatever zone the input is
    // in.
    return dateTime.withZone(DateTimeZone.forOffsetHoursMinutes(5, 30)).withTimeAtStartOfDay()
        .minusDays(1);
  }

  /**
   * Convert millis to hours integer.
   *
   * @param value
   *     Long
   * @return result
   */
  public static Integer convertMillisToHours(Long value) {
    Integer result = 0;
    if (value != null) {
      // A null value gives 0. Otherwise the result is rounded to the nearest hour, e.g. 5400000 ms
      // is 1.5, which gives 2.
      result = (int) Math.round(value / 3600000.0);
    }
    return result;
  }

  /**
   * Convert millis to hours in double.
   *
   * @param value
   *     Long
   * @return result
   */
  public static Double convertMillisToHoursInDouble(Long value) {
    Double result = 0.0;
    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    if (value != null) {
      // Rounds to at most two decimals through text, e.g. 1000000 ms ≈ 0.2778 gives 0.28. The
      // parse back accepts only '.' as the decimal separator.
      result = Double.valueOf(df.format(value / 3600000.0));
    }
    return result;
  }

  /**
   * Convert minutes to hours double.
   *
   * @param value
   *     Long
   * @return result
   */
  public static Double convertMinutesToHours(Long value) {
    Double result = 0.0;
    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    if (value != null) {
      // A null value gives 0.0. For example, 100 minutes is 1.666…, which gives 1.67.
      result = Double.valueOf(df.format(value / MINUTES_IN_HOURS));
    }
    return result;
  }

  /**
   * return month for a datetime object.
   *
   * @param dateTime
   *     dateTime
   * @return month
   */
  public static String getMonth(DateTime dateTime) {
    // getMonthOfYear is 1 to 12, while the array index is 0 to 11.
    return monthList[dateTime.getMonthOfYear() - 1];
  }

  /**
   * Checks whether two time periods overlap, boundaries included.
   */
  public static boolean doTimePeriodsOverlap(DateTime startTime1, DateTime endTime1,
      DateTime startTime2, DateTime endTime2) {

    boolean result = false;
    // Boundaries count, so periods that only touch overlap. A check that needs a null endpoint is
    // skipped, not failed.
    if (startTime1 != null && startTime2 != null && endTime2 != null
        && startTime1.getMillis() >= startTime2.getMillis() && startTime1.getMillis() <= endTime2
        .getMillis()) {
      result = true;
    } else if (endTime1 != null && startTime2 != null && endTime2 != null
        && endTime1.getMillis() >= startTime2.getMillis() && endTime1.getMillis() <= endTime2
        .getMillis()) {
      result = true;
    } else if (startTime1 != null && endTime1 != null && startTime2 != null
        && startTime2.getMillis() >= startTime1.getMillis() && startTime2.getMillis() <= endTime1
        .getMillis()) {
      result = true;
    }
    return result;
  }

  /**
   * Get day number for datetime module with suffix like st, nd, rd, th.
   *
   * @param dateTime
   *     dateTime
   * @return day with suffix
   */
  public static String getDayNumberWithSuffix(DateTime dateTime) {
    int day = dateTime.getDayOfMonth();
    // 11, 12 and 13 take "th" even though they end in 1, 2 and 3.
    if (day >= 11 && day <= 13) {
      return day + "th";
    }
    switch (day % 10) {
      case 1:
        return day + "st";
      case 2:
        return day + "nd";
      case 3:
        return day + "rd";
      default:
        return day + "th";
    }
  }

  /**
   * Return latest of the two DateTimes.
   *
   * @param dt1
   *     DateTime - dt1
   * @param dt2
   *     DateTime - dt2
   * @return dateTime - Latest DateTime
   */
  public static DateTime maxDateTime(DateTime dt1, DateTime dt2) {
    // A tie returns dt2. A null dt1 throws.
    return dt1.isAfter(dt2) ? dt1 : dt2;
  }

  /**
   * Return earliest of the two DateTimes.
   *
   * @param dt1
   *     DateTime - dt1
   * @param dt2
   *     DateTime - dt2
   * @return dateTime - Earliest DateTime
   */
  public static DateTime minDateTime(DateTime dt1, DateTime dt2) {
    // A tie returns dt2. A null dt1 throws.
    return dt1.isBefore(dt2) ? dt1 : dt2;
  }

  public static String formatDateTime(DateTime val) {
    String dateAndTimeFormat = "dd/MM/yyyy HH:mm:ss";
    DateTimeFormatter dateAndTimeFormatter = DateTimeFormat.forPattern(dateAndTimeFormat);
    // Converted to +5:30 before printing, regardless of the input zone.
    return dateAndTimeFormatter.print(val.withZone(INDIAN_TIME_ZONE));
  }

  public static String getDateTimeFormat(DateTime val) {
    String dateAndTimeFormat = "dd MMMM yyyy | hh:mm a";
    DateTimeFormatter dateAndTimeFormatter = DateTimeFormat.forPattern(dateAndTimeFormat);
    return dateAndTimeFormatter.print(val.withZone(INDIAN_TIME_ZONE));
  }
}
