// Stand-in for Vyom's athena-base library: string helpers (only the members this project calls).
package com.vyom.athena.base.utils;

public final class StringUtils {

  private StringUtils() {
  }

  /** True for null and for "". */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
