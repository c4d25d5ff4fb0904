/*
 * Converts between instants, wall-clock strings and java.util.Date values, mostly around India
 * Standard Time (Asia/Kolkata). Joda-Time handles the zone-aware work, while Calendar and
 * SimpleDateFormat work in the JVM default zone. Most helpers print or parse "yyyy-MM-dd
 * HH:mm:ss", so any round trip through a string drops sub-second millis. Two kinds of conversion
 * coexist. Some keep the instant and change only the display zone. The
 * changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs family, and the GMT and updated-date helpers
 * built on it, keep the wall-clock reading and relabel it with another zone, which moves the
 * instant.
 */
package com.dortavik.prime.dataportal.common.util;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtil {

  private static String SIN = "Asia/Singapore";
  private static String IST = "Asia/Kolkata";
  private static String UTC = "UTC";
  /**
   * Every zone-less overload and the GMT date helpers pass DEFAULT_ZONE, and it is a non-final
   * static, so reassigning it changes all of them at once.
   */
  private static String DEFAULT_ZONE = IST;

  public static DateTime getIstDateTime(DateTime dt) {

    // Uses a fixed +05:30 offset zone rather than the Asia/Kolkata ID; the instant is unchanged
    // and only the zone used for fields and printing differs.
    return dt.withZone(DateTimeZone.forOffsetHoursMinutes(5, 30));
  }

  public static DateTime getDateTimeForIstDate(Date d) {
    // d is formatted in the JVM default zone and the " +0530" suffix makes the parser read that
    // wall clock as IST; with a UTC JVM, 04:30 UTC becomes 04:30 IST, which is 23:00 UTC the
    // previous day.
    SimpleDateFormat sdf = new SimpleDateFormat("y-MM-d HH:mm:ss");
    String dStr = sdf.format(d) + " +0530";
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
    DateTime dTime = formatter.parseDateTime(dStr);
    return dTime;
  }

  public static String getIstTimeString(DateTime dt) {
    DateTime sameMomentWithIstZone = getIstDateTime(dt);
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    return formatter.print(sameMomentWithIstZone);
  }

  public static Date getDateForMysql() {
    String timeInIst = getIstTimeString(new DateTime());
    // SimpleDateFormat parses the IST string in the JVM default zone, so with a UTC JVM at 04:30
    // UTC the returned Date is 10:00 UTC; null comes back only if parsing fails.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      Date date = sdf.parse(timeInIst);
      return date;
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static DateTime getCurrentISTDate() {
    return getCurrentDate(DEFAULT_ZONE);
  }

  public static DateTime getCurrentDate(String tz) {

    // DateTimeZone.forID throws IllegalArgumentException for an unknown zone ID, and every
    // tz-taking method here relies on it.
    DateTimeZone dtz = DateTimeZone.forID(tz);
    return DateTime.now(dtz);

  }

  public static String getCurrentUTCDateTime() {
    return getCurrentDateTime(UTC);
  }

  public static String getCurrentISTDateTime() {
    return getCurrentDateTime(IST);
  }

  public static String getOnlyCurrentISTDate() {
    return getOnlyCurrentDate(IST);
  }

  public static String getOnlyNextCurrentISTDate() {
    return getOnlyNextCurrentDate(IST);
  }

  public static String getOnlyPreviousCurrentISTDate() {
    return getOnlyPreviousDate(IST);
  }

  public static String getOnlyCurrentISTTime() {
    return getOnlyCurrentTime(IST);
  }

  public static String getCurrentDateTime(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    DateTime dt = DateTime.now(dtz);

    String dateTime = dtf.withZone(dtz).print(dt);
    return dateTime;
  }

  public static String getOnlyCurrentDate(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    DateTime dt = DateTime.now(dtz);

    String dateTime = dtf.withZone(dtz).print(dt);
    return dateTime;
  }

  public static String getOnlyNextCurrentDate(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    DateTime dt = DateTime.now(dtz);
    // plusDays moves one calendar day in dtz and keeps the local time of day.
    dt = dt.plusDays(1);

    String dateTime = dtf.withZone(dtz).print(dt);
    return dateTime;
  }

  public static String getOnlyPreviousDate(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    // Subtracts a fixed 86,400,000 ms of elapsed time rather than a calendar day; in Asia/Kolkata,
    // which has no daylight saving, both give yesterday's date.
    DateTime dt = DateTime.now(dtz).minus(86400000);

    String dateTime = dtf.withZone(dtz).print(dt);
    return dateTime;
  }

  public static String getOnlyCurrentTime(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    DateTime dt = DateTime.now(dtz);

    String dateTime = dtf.withZone(dtz).print(dt);
    return dateTime;
  }

  public static String getNext24hrsUTCDateTime() {
    return getNext24hrsDateTime(UTC);
  }

  public static String getNext24hrsISTDateTime() {
    return getNext24hrsDateTime(IST);
  }

  public static String getNext24hrsDateTime(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    DateTime dt = DateTime.now(dtz);

    // plusDays adds one calendar day rather than a fixed number of hours; in UTC and IST that is
    // always 24 hours.
    DateTime dtNext = dt.plusDays(1);

    String next24hrsDateTime = dtf.withZone(dtz).print(dtNext);
    return next24hrsDateTime;
  }

  public static String getNext12hrsISTDateTime() {
    return getNext12hrsDateTime(IST);
  }

  public static String getNext12hrsDateTime(String tz) {
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    DateTimeZone dtz = DateTimeZone.forID(tz);
    DateTime dt = DateTime.now(dtz);

    DateTime dtNext = dt.plusHours(12);

    String next12hrsDateTime = dtf.withZone(dtz).print(dtNext);
    return next12hrsDateTime;
  }

  public static long getDateDiffinMins(DateTime fromDate, DateTime toDate) {
    long diff = toDate.getMillis() - fromDate.getMillis();
    TimeUnit timeUnit = TimeUnit.MINUTES;
    // TimeUnit.convert truncates toward zero, so 119,999 ms gives 1 and -90,000 ms gives -1; the
    // result is negative when toDate is before fromDate.
    return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
  }

  public static long getDateDiffinMinutes(Date fromDate, Date toDate) {
    long diff = toDate.getTime() - fromDate.getTime();
    TimeUnit timeUnit = TimeUnit.MINUTES;
    // Same truncation as getDateDiffinMins, applied to java.util.Date millis.
    return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
  }

  public static DateTime readDateInTimeZone(String dateStr) {
    return readDateInTimeZone(dateStr, DEFAULT_ZONE);
  }

  public static DateTime readDateInTimeZone(String dateStr, String tz) {
    DateTimeFormatter f = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    // The input must match the pattern, else IllegalArgumentException is thrown; "2015-09-08
    // 10:32:00" read in Asia/Kolkata is 05:02 UTC.
    return f.withZone(DateTimeZone.forID(tz)).parseDateTime(dateStr);
  }

  public static String printDateinTimeZone(DateTime date) {
    return printDateinTimeZone(date, DEFAULT_ZONE);
  }

  public static String printDateinTimeZone(DateTime date, String tz) {
    DateTimeFormatter defaultFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    DateTimeZone timeZone = DateTimeZone.forID(tz);
    // Printing getMillis() ignores date's own zone, so the output depends only on the instant and
    // tz.
    return defaultFormatter.withZone(timeZone).print(date.getMillis());
  }

  public static String printDateinCurrentTimeZone(DateTime date) {
    DateTimeFormatter defaultFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    // With no zone on the formatter, Joda prints in the JVM default zone.
    return defaultFormatter.print(date.getMillis());
  }

  public static DateTime changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs(DateTime dt,
      String tz) {
    // The string is printed in dt's own zone, so its wall clock is
    // relabelled as tz. For example, 10:00 IST read as GMT becomes 10:00 GMT, which is 15:30 IST.
    // Sub-second millis are dropped.
    String timeString = printDateinTimeZone(dt, dt.getZone().getID());
    return readDateInTimeZone(timeString, tz);
  }

  public static DateTime changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs(DateTime dt) {
    // Prints in the JVM default zone, then reads the string as DEFAULT_ZONE. With a UTC JVM, 04:30
    // UTC becomes 04:30 IST, so the instant moves 5.5 hours earlier. With an IST JVM the instant
    // is kept to the second.
    String timeString = printDateinCurrentTimeZone(dt);
    return readDateInTimeZone(timeString);
  }

  public static DateTime getDateInIST(long millisec) {
    return getDate(millisec, DEFAULT_ZONE);
  }

  public static DateTime getDate(long millisec, String tz) {
    // Same instant, with only the attached zone chosen by tz.
    return new DateTime(millisec, DateTimeZone.forID(tz));
  }

  public static Date getDateinGMT(long millisec, String tz, String gmt) {
    DateTime dateTime = getDate(millisec, tz);
    // The wall clock in tz is relabelled in the gmt zone, so 10:00 IST becomes 10:00 GMT, a Date
    // 5.5 hours later.
    return changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs(dateTime, gmt).toDate();
  }

  public static Date getDateinGMT(long millisec) {
    return getDateinGMT(millisec, DEFAULT_ZONE, "GMT");
  }


  public static Date getDateinIST(long millisec) {
    return getDateinIST(millisec, DEFAULT_ZONE);
  }

  public static Date getDateinIST(long millisec, String tz) {

    // Wall-clock time in the JVM's default zone, reinterpreted as a time in tz
    DateTime dateTime = new DateTime(millisec);
    DateTimeFormatter defaultFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    String dateStr = defaultFormatter.print(dateTime.getMillis());
    // With a UTC JVM and tz Asia/Kolkata, 04:30 UTC is read as 04:30 IST, giving 23:00 UTC of the
    // previous day.
    return readDateInTimeZone(dateStr, tz).toDate();
  }

  public static Date getDateFromDateAndTime(java.util.Date date, Time time) {
    // Both calendars use the JVM default zone. The day comes from date, and the hour through
    // millisecond come from time, so 2015-09-08 with 14:05:00 gives 2015-09-08 14:05:00.
    Calendar dCal = Calendar.getInstance();
    dCal.setTime(date);
    Calendar tCal = Calendar.getInstance();
    tCal.setTime(time);
    dCal.set(Calendar.HOUR_OF_DAY, tCal.get(Calendar.HOUR_OF_DAY));
    dCal.set(Calendar.MINUTE, tCal.get(Calendar.MINUTE));
    dCal.set(Calendar.SECOND, tCal.get(Calendar.SECOND));
    dCal.set(Calendar.MILLISECOND, tCal.get(Calendar.MILLISECOND));
    return dCal.getTime();
  }

  public static Date addDaysInDate(java.util.Date date, Integer days) {
    // plusDays counts calendar days in the JVM default zone, and a negative value moves back. A
    // null days throws NullPointerException on unboxing.
    DateTime dateTime = new DateTime(date);
    dateTime = dateTime.plusDays(days);
    return dateTime.toDate();
  }

  public static Date getPlacementDateInGMT(Time placementTime) {
    DateTime dt = null;
    // getHours reads placementTime in the JVM default zone. Hour 11 or later picks today in IST,
    // and earlier, such as 09:00, picks tomorrow. The current IST time of day is kept, then
    // relabelled as GMT by getDateinGMT.
    if (placementTime.getHours() >= 11)
      dt = getCurrentDate(DEFAULT_ZONE);
    else
      dt = getCurrentDate(DEFAULT_ZONE).plusDays(1);
    return getDateinGMT(dt.getMillis());
  }

  public static Date getNextDateInGMT() {
    // Same IST-to-GMT relabelling with a fixed offset of one day; the next two methods use two
    // days and zero days.
    DateTime dt = getCurrentDate(DEFAULT_ZONE).plusDays(1);
    return getDateinGMT(dt.getMillis());
  }

  public static Date getNexttoNextDateInGMT() {
    DateTime dt = getCurrentDate(DEFAULT_ZONE).plusDays(2);
    return getDateinGMT(dt.getMillis());
  }

  public static Date getCurrentDateInGMT() {
    DateTime dt = getCurrentDate(DEFAULT_ZONE);
    return getDateinGMT(dt.getMillis());
  }

  public static Date getPlacementDateTimeInIST(Date placementDate, Time placementTime) {
    Date date = null;
    // If either argument is null, the method falls back to the current instant.
    if (placementDate != null && placementTime != null) {
      // Console output only; it does not affect the result.
      System.out.println("Placement Time===>>" + placementTime.getTime());
      System.out.println(placementDate.getTime() + placementTime.getTime());
      // The day comes from placementDate and the time of day from placementTime, both read in
      // the JVM default zone.
      date = getDateInIST(getDateFromDateAndTime(placementDate, placementTime).getTime()).toDate();
    } else {
      date = getDateInIST(System.currentTimeMillis()).toDate();
    }
    return date;
  }

  public static Date getDispathDateInIST(Date placementDate, Time placementTime,
      Time dispatchTime) {
    Date date = null;
    if (placementDate != null && placementTime != null && dispatchTime != null) {

      // Compares the raw millisecond values of the two Time objects, and a dispatch equal to or
      // before placement takes the else branch; placement 22:00 with dispatch 02:00 gives 02:00 on
      // the day after placementDate.
      if (dispatchTime.getTime() - placementTime.getTime() > 0) {
        // The printed GMT value is for logging only and is not used for the result.
        System.out.println("===As GMT ===>>>"
            + getDateinGMT(placementDate.getTime() + dispatchTime.getTime()));
        date = getDateInIST(getDateFromDateAndTime(placementDate, dispatchTime).getTime()).toDate();
      } else {
        // Dispatch time not after placement time: dispatch falls on the next day
        System.out.println("===As GMT ===>>>" + getDateinGMT(
            placementDate.getTime() + dispatchTime.getTime() + TimeUnit.DAYS.toMillis(1)));
        // Adds 24 elapsed hours to the instant built from placementDate's day and dispatchTime's
        // clock.
        date = getDateInIST(getDateFromDateAndTime(placementDate, dispatchTime).getTime()
            + TimeUnit.DAYS.toMillis(1)).toDate();

      }
    } else {
      // Like the other branches, this returns the instant itself.
      date = getDateInIST(System.currentTimeMillis()).toDate();
    }
    return date;
  }

  public static Date getUpdatedDateinIST(long millisec, String tz, String ist) {
    DateTime dateTime = getDate(millisec, tz);
    // The wall clock in tz is relabelled as ist. With the default IST-to-IST call the instant is
    // kept, but sub-second millis are dropped, so 10:00:00.750 becomes 10:00:00.000.
    return changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs(dateTime, ist).toDate();
  }

  public static Date getUpdatedDateinIST(long millisec) {
    return getUpdatedDateinIST(millisec, DEFAULT_ZONE, IST);
  }

  public static Date getUpdatedTimeInIST(long millisec) {
    return getUpdatedDateinIST(millisec);
  }

  public static Date addMinInDate(Date date, int min) {
    try {
      long t = date.getTime();
      long one_min_in_millis = 60000;
      // one_min_in_millis is a long, so min is widened before multiplying and large minute counts
      // cannot overflow int; 90 minutes adds 5,400,000 ms. A null date hits the catch and returns
      // null.
      return new Date(t + (min * one_min_in_millis));
    } catch (Exception e) {
      return null;
    }
  }

  public static Date getEndOfDay(Date date) {
    // The calendar uses the JVM default zone, so the result is the last millisecond of date's day
    // in that zone.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    return calendar.getTime();
  }

  public static Date getStartOfDay(Date date) {
    // The calendar uses the JVM default zone, so the result is the first millisecond of date's day
    // in that zone.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  public static void main(String[] args) {

    // Demo run: it prints now, parses a fixed IST string, prints the minutes since then, and shows
    // changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs shifting the current instant.
    System.out.println("Current date is " + getCurrentISTDate());

    String str = "2015-09-08 10:32:00";

    System.out.println("Read date is " + readDateInTimeZone(str));


    System.out.println(
        "Time diff is " + getDateDiffinMins(readDateInTimeZone(str), getCurrentISTDate()));

    java.util.Date utilDate = new java.util.Date();
    DateTime jdt = new DateTime(utilDate);
    System.out.println("utilDate " + utilDate);
    System.out.println("util secs " + utilDate.getTime());
    DateTime convertedDate = changeTimeZoneWithoutChangingAbsoluteHoursMinsSecs(jdt);
    System.out.println("Converted date is " + convertedDate);
    System.out.println(convertedDate.getMillis());
  }

}
