// Stand-in for the maker's finance library: date helpers (only the members this project calls).
package com.dortavik.finance.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DateUtils {

  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  private DateUtils() {
  }

  /**
   * The same instant in India Standard Time; null stays null.
   */
  public static DateTime setZoneAsIST(DateTime dateTime) {
    return dateTime == null ? null : dateTime.withZone(IST);
  }
}
