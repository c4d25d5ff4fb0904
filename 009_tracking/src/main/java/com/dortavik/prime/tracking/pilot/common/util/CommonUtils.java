/*
 * Static helpers for copying, comparing and diffing bean properties by reflection, for set and
 * list arithmetic, sorting collectors, null-aware comparisons, and interval arithmetic on Joda
 * DateTime values. The reflective methods walk fields, build a JavaBeans PropertyDescriptor from
 * each field name, and go through its getter and setter. A field without that accessor pair throws
 * inside the loop and is logged and skipped. No state is shared between calls except the logger
 * and the fixed IST zone.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortavik.athena.utility.enums.NodeType;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

public class CommonUtils {

  private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

  /**
   * Resolved once when the class loads, so callers share one zone instance.
   */
  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");


  /**
   * Copies every non-null property of newObject onto oldObject, so nulls in newObject leave old
   * values untouched; only fields declared directly on clazz are visited, not inherited ones.
   */
  public static <T> void deltaUpdate(T oldObject, T newObject, Class<T> clazz) {
    Field[] fields = clazz.getDeclaredFields();
    for (Field field : fields) {
      try {
        // serialVersionUID has no bean accessors, so skipping it avoids logging an error for it on
        // every call.
        if (!field.getName().equals("serialVersionUID")) {
          PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), clazz);
          Object value = propertyDescriptor.getReadMethod().invoke(newObject);

          if (null != value) {
            propertyDescriptor.getWriteMethod().invoke(oldObject, value);
          }
        }
      } catch (Throwable t) {
        log.error("Field {} not updated", field.getName(), t);
      }
    }
  }

  /**
   * Unlike deltaUpdate, nulls are copied too and overwrite oldObject; a null or empty skipFields
   * copies all declared fields.
   */
  public static <T> void update(T oldObject, T newObject, Class<T> clazz, List<String> skipFields) {
    Field[] fields = clazz.getDeclaredFields();
    for (Field field : fields) {
      try {
        if (CollectionUtils.isEmpty(skipFields) || !skipFields.contains(field.getName())) {
          PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), clazz);
          Object value = propertyDescriptor.getReadMethod().invoke(newObject);

          propertyDescriptor.getWriteMethod().invoke(oldObject, value);
        }
      } catch (Throwable t) {
        log.error("Field {} not updated", field.getName(), t);
      }
    }
  }

  /**
   * Logs each field whose values differ, counting null against non-null as a difference and two
   * nulls as equal; a null skipFields makes the contains check throw for every field, so each one
   * is only logged as an error.
   */
  public static <T> void printClassDiff(T obj1, T obj2, Class<T> clazz, List<String> skipFields) {
    Field[] fields = clazz.getDeclaredFields();
    log.info("comparing two objects of class {}", clazz.getName());
    for (Field field : fields) {
      try {
        if (!skipFields.contains(field.getName())) {
          PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), clazz);
          Object o1Value = propertyDescriptor.getReadMethod().invoke(obj1);
          Object o2Value = propertyDescriptor.getReadMethod().invoke(obj2);
          if (null != o1Value && null != o2Value && !o1Value.equals(o2Value)) {
            log.info("[Object diff] field:{}=> old:{},new:{}", field.getName(), o1Value, o2Value);
          } else if ((null == o1Value && null != o2Value) || (null != o1Value && null == o2Value)) {
            log.info("[Object diff] field:{}=> old:{},new:{}", field.getName(), o1Value, o2Value);
          }
        }
      } catch (Throwable t) {
        log.error("Field {} could not be compared", field.getName(), t);
      }
    }
  }

  /**
   * Applies the same null rules as printClassDiff but also covers superclass fields via
   * getAllFields, naming subclass fields first; descriptors built against clazz resolve inherited
   * getters as well.
   */
  public static <T> List<String> getChangedFields(T obj1, T obj2, Class<T> clazz, List<String> skipFields) {
    List<Field> fields = getAllFields(new ArrayList<>(), clazz);
    List<String> changedFields = new ArrayList<>();
    for (Field field : fields) {
      try {
        if (!skipFields.contains(field.getName())) {
          PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), clazz);
          Object o1Value = propertyDescriptor.getReadMethod().invoke(obj1);
          Object o2Value = propertyDescriptor.getReadMethod().invoke(obj2);
          if (null != o1Value && null != o2Value && !o1Value.equals(o2Value)) {
            changedFields.add(field.getName());
          } else if ((null == o1Value && null != o2Value) || (null != o1Value && null == o2Value)) {
            changedFields.add(field.getName());
          }
        }
      } catch (Throwable t) {
          log.error("Field {} could not be compared", field.getName(), t);
      }
    }
    return changedFields;
  }

  /**
   * Sorts once after collecting; List.sort is stable, so equal elements keep stream order.
   */
  public static <T> Collector<T, ?, List<T>> toSortedArrayList(Comparator<? super T> c) {
    return Collectors.collectingAndThen(
        Collectors.toCollection(ArrayList::new),
        l -> {
          l.sort(c);
          return l;
        });
  }

  /**
   * Same as toSortedArrayList but yields a LinkedList, which List.sort copies to an array, sorts
   * and writes back.
   */
  public static <T> Collector<T, ?, List<T>> toSortedLinkedList(Comparator<? super T> c) {
    return Collectors.collectingAndThen(
        Collectors.toCollection(LinkedList::new),
        l -> {
          l.sort(c);
          return l;
        });
  }

  /**
   * Returns a new HashSet and leaves both inputs unchanged, e.g. {1,2,3} minus {2,4} gives {1,3};
   * a null a gives null, and a null or empty b gives a copy of a.
   */
  public static <T> Set<T> minus(Set<T> a, Set<T> b) {
    if (null != a) {
      Set<T> c = new HashSet<>(a);
      if(!CollectionUtils.isEmpty(b)){
        c.removeAll(b);
      }
      return c;
    } else {
      return null;
    }
  }

  /**
   * removeAll drops every occurrence of each element of b and keeps the order of the rest, e.g.
   * [1,2,2,3] minus [2] gives [1,3].
   */
  public static <T> List<T> minus(List<T> a, List<T> b) {
    if (null != a) {
      List<T> c = new ArrayList<>(a);
      if(!CollectionUtils.isEmpty(b)){
        c.removeAll(b);
      }
      return c;
    } else {
      return null;
    }
  }

  /**
   * A null a gives null, and a null or empty b gives an empty set rather than a copy of a.
   */
  public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
    if (null != a) {
      Set<T> c = new HashSet<>(a);
      if(!CollectionUtils.isEmpty(b)){
        c.retainAll(b);
        return c;
      }else{
        return new HashSet<>();
      }
    } else {
      return null;
    }
  }

  /**
   * retainAll keeps a's order and duplicates, e.g. [1,2,2,3] with [2,3] gives [2,2,3].
   */
  public static <T> List<T> intersection(List<T> a, List<T> b) {
    if (null != a) {
      List<T> c = new ArrayList<>(a);
      if(!CollectionUtils.isEmpty(b)){
        c.retainAll(b);
        return c;
      }else{
        return new ArrayList<>();
      }
    } else {
      return null;
    }
  }

  /**
   * Unlike minus and intersection, neither argument may be null, since the HashSet constructor and
   * addAll throw on null.
   */
  public static <T> Set<T> union(Set<T> a, Set<T> b) {
    Set<T> c = new HashSet<>(a);
    c.addAll(b);
    return c;
  }

  /**
   * Each target comes from targetType's no-argument constructor and receives matching bean
   * properties via Spring's BeanUtils; an element that fails is logged and left out, so the result
   * can be shorter than sourceList.
   */
  public static <T1, T2> List<T2> copyProperties(List<T1> sourceList, Class<T2> targetType) {
    List<T2> targetList = new ArrayList<>();
    for (T1 t1 : sourceList) {
      try{
        T2 target = targetType.newInstance();
        BeanUtils.copyProperties(t1, target);
        targetList.add(target);
      }catch (Exception e){
        log.error("Properties not copied to {}", targetType.getName(), e);
      }
    }
    return targetList;
  }

  /**
   * Appends the declared fields of type and then recurses up the superclass chain until the
   * superclass is null, filling and returning the caller's list.
   */
  public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
    fields.addAll(Arrays.asList(type.getDeclaredFields()));
    if (type.getSuperclass() != null) {
      getAllFields(fields, type.getSuperclass());
    }
    return fields;
  }

  /**
   * A null argument yields the other, two nulls yield null, and equal instants return dt1.
   */
  public static DateTime getMaximumDateTime(DateTime dt1, DateTime dt2) {
    if (null == dt1) {
      return dt2;
    }
    if (null == dt2) {
      return dt1;
    } else {
      return dt2.isAfter(dt1) ? dt2 : dt1;
    }
  }

  /**
   * Orders nulls after every value and treats two nulls as equal, e.g. (5,3) gives 1, (null,3)
   * gives 1 and (3,null) gives -1, so sorting with it puts nulls last.
   */
  public static int LongSortPriorityDiff(Long val1, Long val2) {
    if (val1 == null && val2 == null) {
      return 0;
    }

    if (val1 == null) {
      return 1;
    }

    if (val2 == null) {
      return -1;
    }

    long diff = val1 - val2;
    if (diff > 0) {
      return 1;
    } else if (diff == 0) {
      return 0;
    } else {
      return -1;
    }
  }

  /**
   * Same null ordering as LongSortPriorityDiff; equality is decided by Double.equals once the
   * subtraction shows val1 is not larger.
   */
  public static int DoubleSortPriorityDiff(Double val1, Double val2) {
    if (val1 == null && val2 == null) {
      return 0;
    }

    if (val1 == null) {
      return 1;
    }

    if (val2 == null) {
      return -1;
    }

    if (val1 - val2 > 0) {
      return 1;
    } else if (val1.equals(val2)) {
      return 0;
    } else {
      return -1;
    }
  }


  /**
   * Joins the enum's string form and the id with a colon; a null id appears as the text null.
   */
  public static String getNodeHash(NodeType nodeType, Long nodeId) {
    return nodeType + ":" + nodeId;
  }

  /**
   * Strict overlap: intervals that only touch, one ending exactly when the other starts, do not
   * count; all four arguments must be non-null.
   */
  public static boolean isOverlapping(
      DateTime startTime1, DateTime endTime1, DateTime startTime2, DateTime endTime2) {
    return endTime1.isAfter(startTime2) && startTime1.isBefore(endTime2);
  }

  /**
   * Merges the from intervals into one range set, removes each to interval, and returns what
   * remains in ascending order, e.g. [10:00,12:00] minus [10:30,11:00] gives [10:00,10:30] and
   * [11:00,12:00]. Overlapping or touching from intervals merge first. Each pair's key must not be
   * after its value, or Range.closed throws.
   */
  public static List<Pair<DateTime, DateTime>> subtract(
      List<Pair<DateTime, DateTime>> from, List<Pair<DateTime, DateTime>> to) {
    TreeRangeSet<DateTime> set = TreeRangeSet.create();
    for (Pair<DateTime, DateTime> p : from) {
      set.add(Range.closed(p.getKey(), p.getValue()));
    }
    for (Pair<DateTime, DateTime> p : to) {
      set.remove(Range.closed(p.getKey(), p.getValue()));
    }
    // Removal leaves open endpoints, but they are returned as plain pairs; zero-length pieces,
    // such as a from pair with equal ends, are dropped by the filter.
    return set.asRanges().stream().map(r -> new Pair<>(r.lowerEndpoint(), r.upperEndpoint())).filter(p -> p.getKey().isBefore(p.getValue())).collect(Collectors.toList());
  }

  /**
   * @param jsonData takes json string
   * @return Map of string,Object
   */
  public static Map<String, Object> fromJsonStringToMap(String jsonData) {
    // Values are untyped, so Gson yields its defaults: JSON numbers become Double and nested
    // objects become maps.
    final Gson gson = new Gson();
    return gson.fromJson(jsonData, new TypeToken<HashMap<String, Object>>() {}.getType());
  }

  /**
   * As the name indicates if the value is between min and max range. Boundaries included
   * @param value value to check
   * @param min lower bound
   * @param max upper bound
   * @return true if value belongs in min-max range, false if any argument is null
   */
  public static boolean isBetween(DateTime value, DateTime min, DateTime max) {
    return null != min && null != max && null != value && !value.isBefore(min) && !value.isAfter(max);
  }

  public static boolean isBetweenUnBounded(DateTime value, DateTime min, DateTime max) {
    // A null min or max leaves that side open, e.g. null min and max 12:00 accepts every value up
    // to and including 12:00; a null value is always false.
    return null != value && (isBetween(value, min, max) || (null == min && !value.isAfter(max)) || (null == max && !value.isBefore(min)));
  }

  public static Double roundOffToTwoPlaces(Double amount) {
    Double result = 0.0;
    if (amount != null) {
      // Locale.ROOT keeps a dot as the decimal separator, so the Double constructor can parse the
      // formatted text.
      DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
      // DecimalFormat rounds half-even, e.g. 1.125 gives 1.12 and 1.375 gives 1.38; a null amount
      // returns 0.0 instead.
      amount = new Double(df.format(amount));
      result = amount;
    }
    return result;
  }

  /**
   * Builds a stateful filter that passes an element only the first time its key is seen, so each
   * stream needs a fresh predicate.
   */
  public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
    // A concurrent key set lets the predicate run in a parallel stream; it rejects null keys, so a
    // null key throws.
    Set<Object> seen = ConcurrentHashMap.newKeySet();
    return t -> seen.add(keyExtractor.apply(t));
  }

}
