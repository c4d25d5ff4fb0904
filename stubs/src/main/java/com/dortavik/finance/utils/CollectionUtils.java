// Stand-in for the maker's finance library: null-safe collection checks (only the members this project calls).
package com.dortavik.finance.utils;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {

  private CollectionUtils() {
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }
}
