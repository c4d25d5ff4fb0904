/*
 * Small generic helpers: valOrDefault returns the fallback only when the value is null, and
 * incrementValueByKey adds to a Long map entry, starting absent keys at zero.
 */
package com.dortavik.prime.tracking.pilot.common.util.dateTime;

import java.util.Map;

public class UtilsPrime {

  public static <T> T valOrDefault(T v, T _default) {
    if (v != null) {
      return v;
    }
    return _default;
  }

  public static <T> void incrementValueByKey(Map<T, Long> map, T key, Long value) {
    if (!map.containsKey(key)) {
      map.put(key, 0L);
    }
    map.put(key, map.get(key) + value);
  }
}
