// Stand-in for the maker's finance library: string helpers (only the members this project calls).
package com.dortavik.finance.utils;

public final class StringUtils {

  private StringUtils() {
  }

  /**
   * Null becomes "", any other value is returned as it is.
   */
  public static String esacapeNull(String value) {
    return value == null ? "" : value;
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isNotEmpty(String value) {
    return !isEmpty(value);
  }

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  public static boolean isNotBlank(String value) {
    return !isBlank(value);
  }

  /**
   * True for a non-empty string of digits only.
   */
  public static boolean isNumeric(String value) {
    return !isEmpty(value) && value.chars().allMatch(Character::isDigit);
  }

  /**
   * Drops every character other than letters, digits and '_', e.g. "pod-Seal No." gives "podSealNo".
   */
  public static String removeNonWordChars(String value) {
    return value == null ? null : value.replaceAll("\\W", "");
  }

  /**
   * Quotes a value for one CSV cell when it holds a comma, quote or line break (quotes doubled).
   */
  public static String escapeCsv(String value) {
    if (value == null) {
      return null;
    }
    if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
      return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    return value;
  }
}
