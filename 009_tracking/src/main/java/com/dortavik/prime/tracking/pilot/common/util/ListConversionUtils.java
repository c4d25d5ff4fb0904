package com.dortavik.prime.tracking.pilot.common.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ListConversionUtils {

  private ListConversionUtils() {
  }

  /**
   * Appends value to the list under key, creating the list on first use.
   */
  public static <K, V> void addToListForKeyInMap(Map<K, List<V>> map, K key, V value) {
    map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /**
   * Native queries return BIGINT ids as BigInteger; nulls stay null.
   */
  public static List<Long> convertBigIntegerToLong(List<BigInteger> values) {
    return values.stream().map(v -> v == null ? null : v.longValue()).collect(Collectors.toList());
  }
}
