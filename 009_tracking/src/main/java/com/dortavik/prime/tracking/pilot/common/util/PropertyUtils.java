/*
 * Each reader passes the property through valueOf and returns the caller's default when that gives
 * null. It then converts trimmed text with one shared DefaultConversionService. Any
 * RuntimeException during conversion is logged with the variable name and also yields the default.
 * getSetOrDefault reuses the list reader with a null default, so it can tell a missing value from
 * a present one.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.common.model.PrimeProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Typed reads of a PrimeProperty's text value. Lists and sets are comma separated ("a, ,b "
 * gives [a, b]); maps are comma separated entries whose key and value are split at the first
 * deliminator. A missing property, an empty value or a value that does not convert gives the
 * default.
 */
public final class PropertyUtils {

  private static final Logger log = LoggerFactory.getLogger(PropertyUtils.class);

  /**
   * Shared by every reader; it converts String to numbers, booleans, enums and other common types.
   */
  private static final DefaultConversionService CONVERSION = new DefaultConversionService();

  private PropertyUtils() {
  }

  public static <T> T getValueOrDefault(PrimeProperty property, T defaultValue, Class<T> tClass) {
    String value = valueOf(property);
    if (value == null) {
      return defaultValue;
    }
    try {
      // " 42 " read as Integer gives 42, while "abc" throws ConversionFailedException, a
      // RuntimeException caught below.
      return CONVERSION.convert(value.trim(), tClass);
    } catch (RuntimeException e) {
      log.error("Cannot read property {} as {}", property.getVariableName(), tClass, e);
      return defaultValue;
    }
  }

  public static <T> List<T> getListOrDefault(PrimeProperty property, List<T> defaultList,
      Class<T> tClass) {
    String value = valueOf(property);
    if (value == null) {
      return defaultList;
    }
    try {
      List<T> list = new ArrayList<>();
      // One element that fails to convert discards the whole list in favour of defaultList, not
      // just that element.
      for (String s : value.split(",")) {
        if (!s.trim().isEmpty()) {
          list.add(CONVERSION.convert(s.trim(), tClass));
        }
      }
      return list;
    } catch (RuntimeException e) {
      log.error("Cannot read property {} as list of {}", property.getVariableName(), tClass, e);
      return defaultList;
    }
  }

  public static <T> Set<T> getSetOrDefault(PrimeProperty property, Set<T> defaultSet,
      Class<T> tClass) {
    // A property holding only commas, such as ", ,", passes valueOf, gives an empty list and so an
    // empty set, not defaultSet.
    List<T> list = getListOrDefault(property, null, tClass);
    // LinkedHashSet keeps first-seen order and drops repeats: "b,a,b" gives [b, a].
    return list == null ? defaultSet : new LinkedHashSet<>(list);
  }

  public static <T1, T2> Map<T1, T2> getMapOrDefault(PrimeProperty property, String deliminator,
      Map<T1, T2> defaultMap, Class<T1> keyClass, Class<T2> valueClass) {
    String value = valueOf(property);
    if (value == null) {
      return defaultMap;
    }
    try {
      Map<T1, T2> map = new HashMap<>();
      // Entries are split at commas before the deliminator is searched, so no key or value can
      // contain a comma.
      for (String entry : value.split(",")) {
        if (entry.trim().isEmpty()) {
          continue;
        }
        // With ":" the entry "a:b:c" gives key a and value b:c. An entry without the deliminator
        // gives -1, so substring throws and the whole map falls back to defaultMap.
        int at = entry.indexOf(deliminator);
        // A repeated key keeps the value from its last entry.
        map.put(CONVERSION.convert(entry.substring(0, at).trim(), keyClass),
            CONVERSION.convert(entry.substring(at + deliminator.length()).trim(), valueClass));
      }
      return map;
    } catch (RuntimeException e) {
      log.error("Cannot read property {} as map", property.getVariableName(), e);
      return defaultMap;
    }
  }

  private static String valueOf(PrimeProperty property) {
    // A blank value counts as missing, so "   " returns the default instead of failing conversion.
    if (property == null || property.getVariableValue() == null
        || property.getVariableValue().trim().isEmpty()) {
      return null;
    }
    // Returns the untrimmed text; each reader trims the parts it converts.
    return property.getVariableValue();
  }
}
