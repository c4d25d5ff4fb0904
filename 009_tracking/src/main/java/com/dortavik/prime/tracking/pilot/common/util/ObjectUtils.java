/*
 * isEmpty tests its types in order: collection, map, char sequence, then array. Any other non-null
 * object counts as not empty, and isNotEmpty is its negation.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks. Empty means null, or a collection, map, array or char sequence
 * without elements.
 */
public final class ObjectUtils {

  private ObjectUtils() {
  }

  public static boolean isNull(Object object) {
    return object == null;
  }

  public static boolean isNotNull(Object object) {
    return object != null;
  }

  public static boolean isEmpty(Object object) {
    if (object == null) {
      return true;
    }
    if (object instanceof Collection) {
      return ((Collection<?>) object).isEmpty();
    }
    if (object instanceof Map) {
      return ((Map<?, ?>) object).isEmpty();
    }
    if (object instanceof CharSequence) {
      // A string of spaces has a length above zero, so it is not empty.
      return ((CharSequence) object).length() == 0;
    }
    // Array.getLength also handles primitive arrays, which a cast to Object[] would not.
    if (object.getClass().isArray()) {
      return Array.getLength(object) == 0;
    }
    return false;
  }

  public static boolean isNotEmpty(Object object) {
    return !isEmpty(object);
  }
}
