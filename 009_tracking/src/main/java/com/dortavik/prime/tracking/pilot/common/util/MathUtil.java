/*
 * Numeric helpers for averaging, two-place rounding and amounts in words. numberToWords splits the
 * amount into crore, lakh, thousand and hundred groups. It spells each group through UNITS, TENS
 * and belowHundred, and recurses for crores and negatives.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtil {

  /**
   * Indexed by value: UNITS[0] is empty so a zero digit adds no word, and 1 to 19 each have their
   * own word.
   */
  private static final String[] UNITS = {"", "One", "Two", "Three", "Four", "Five", "Six",
      "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen",
      "Sixteen", "Seventeen", "Eighteen", "Nineteen"};

  /**
   * Indexed by the tens digit; the first two slots are empty because values below 20 come from
   * UNITS.
   */
  private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty",
      "Seventy", "Eighty", "Ninety"};

  private MathUtil() {
  }

  /**
   * Arithmetic mean; 0 for no values.
   */
  public static double avg(Number... values) {
    if (values == null || values.length == 0) {
      return 0d;
    }
    double sum = 0d;
    for (Number v : values) {
      // A null element throws NullPointerException.
      sum += v.doubleValue();
    }
    return sum / values.length;
  }

  /**
   * Rounded half up to two decimals: 12.345 gives 12.35. Null stays null.
   */
  public static Double getTwoDecimalRoundOffValue(Double value) {
    if (value == null) {
      return null;
    }
    // BigDecimal.valueOf goes through Double.toString, so 12.345 is rounded from its shortest
    // decimal form, not from its binary value, which lies just below and would give 12.34.
    return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * An amount in words with Indian grouping (crore, lakh, thousand), rounded to whole rupees:
   * 125000 gives "One Lakh Twenty Five Thousand", 0 gives "Zero". Negative amounts start with
   * "Minus".
   */
  public static String numberToWords(Number number) {
    if (number == null) {
      return "";
    }
    // Rounds to a whole number first: 0.4 gives Zero and 2.5 gives Three.
    long n = Math.round(number.doubleValue());
    if (n == 0) {
      return "Zero";
    }
    if (n < 0) {
      return "Minus " + numberToWords(-n);
    }
    StringBuilder sb = new StringBuilder();
    // Crores may exceed 99, so they are spelled recursively: 1000000000 is 100 crore, giving "One
    // Hundred Crore".
    long crore = n / 10_000_000;
    n %= 10_000_000;
    if (crore > 0) {
      sb.append(numberToWords(crore)).append(" Crore ");
    }
    long lakh = n / 100_000;
    n %= 100_000;
    if (lakh > 0) {
      // After the crore remainder, lakh is at most 99, as is thousand after the lakh remainder, so
      // belowHundred is enough for both.
      sb.append(belowHundred(lakh)).append(" Lakh ");
    }
    long thousand = n / 1000;
    n %= 1000;
    if (thousand > 0) {
      sb.append(belowHundred(thousand)).append(" Thousand ");
    }
    long hundred = n / 100;
    n %= 100;
    if (hundred > 0) {
      sb.append(UNITS[(int) hundred]).append(" Hundred ");
    }
    if (n > 0) {
      sb.append(belowHundred(n));
    }
    // trim removes the trailing space a group leaves when nothing follows it, as in "One Lakh".
    return sb.toString().trim();
  }

  private static String belowHundred(long n) {
    if (n < 20) {
      return UNITS[(int) n];
    }
    // trim drops the trailing space when the units digit is zero: 40 gives "Forty".
    return (TENS[(int) (n / 10)] + " " + UNITS[(int) (n % 10)]).trim();
  }
}
