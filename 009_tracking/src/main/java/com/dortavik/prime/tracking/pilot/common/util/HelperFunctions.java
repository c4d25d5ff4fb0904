package com.dortavik.prime.tracking.pilot.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class HelperFunctions {

  private static final DateTimeFormatter IST_DATE_TIME =
      DateTimeFormat.forPattern("dd-MM-yyyy HH:mm").withZone(DateTimeZone.forID("Asia/Kolkata"));

  private HelperFunctions() {
  }

  public static Long getCurrentLongMillis() {
    return System.currentTimeMillis();
  }

  /**
   * An address that cannot be shown or translated: null or blank.
   */
  public static boolean isAddressInvalid(String address) {
    return address == null || address.trim().isEmpty();
  }

  /**
   * The time in IST as dd-MM-yyyy HH:mm; null gives null.
   */
  public static String istDateTimeFormatter(DateTime dateTime) {
    return dateTime == null ? null : IST_DATE_TIME.print(dateTime);
  }

  /**
   * The map as a JSON object string.
   */
  public static String parseMapToString(Map<?, ?> map) {
    return new Gson().toJson(map);
  }

  /**
   * A JSON object string as a map of strings (the inverse of parseMapToString); null or blank
   * gives null.
   */
  public static Map<String, String> parseStringToMap(String json) {
    if (json == null || json.trim().isEmpty()) {
      return null;
    }
    return new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
    }.getType());
  }
}
