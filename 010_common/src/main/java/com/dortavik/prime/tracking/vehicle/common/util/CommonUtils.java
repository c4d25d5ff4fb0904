/*
 * Reflection helpers copy or compare bean properties through getter/setter pairs found by
 * PropertyDescriptor; a field without one is logged and skipped, not thrown. getChangedFields
 * relies on getAllFields to include inherited fields, whereas the copy and print helpers see only
 * fields declared on the given class. Also holds ETA node-list helpers, sorting collectors, set
 * difference, list bean copying and a null-tolerant DateTime maximum.
 */
package com.dortavik.prime.tracking.vehicle.common.util;

import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

public class CommonUtils {

  private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

  /**
   * Copies each non-null value from newObject onto oldObject, so nulls in newObject never erase
   * existing data. Only fields declared directly on clazz are visited.
   */
  public static <T> void deltaUpdate(T oldObject, T newObject, Class<T> clazz) {
    for (Field field : clazz.getDeclaredFields()) {
      try {
        if (!field.getName().equals("serialVersionUID")) {
          PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
          Object value = pd.getReadMethod().invoke(newObject);
          if (Objects.nonNull(value)) {
            pd.getWriteMethod().invoke(oldObject, value);
          }
        }
      } catch (Throwable t) {
        log.error("Field {} not updated", field.getName(), t);
      }
    }
  }

  /**
   * Unlike deltaUpdate, copies nulls too. A null or empty skipFields means every declared field is
   * copied.
   */
  public static <T> void update(T oldObject, T newObject, Class<T> clazz, List<String> skipFields) {
    for (Field field : clazz.getDeclaredFields()) {
      try {
        if (CollectionUtils.isEmpty(skipFields) || !skipFields.contains((field.getName()))) {
          PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
          Object value = pd.getReadMethod().invoke(newObject);
          pd.getWriteMethod().invoke(oldObject, value);
        }
      } catch (Throwable t) {
        log.error("Field {} not updated", field.getName(), t);
      }
    }
  }

  /**
   * Logs each non-skipped field whose values differ, including null versus non-null. skipFields
   * must not be null, or every field fails and is logged as an error.
   */
  public static <T> void printClassDiff(T obj1, T obj2, Class<T> clazz, List<String> skipFields) {
    Field[] fields = clazz.getDeclaredFields();
    log.info("comparing two objects of class {}", clazz.getName());
    for (Field field : fields) {
      try {
        if (!skipFields.contains(field.getName())) {
          PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
          Object o1Value = pd.getReadMethod().invoke(obj1);
          Object o2Value = pd.getReadMethod().invoke(obj2);

          // Case1: When both are non null but their value do not match
          if (Objects.nonNull(o1Value) && Objects.nonNull(o2Value) && !o1Value.equals(o2Value)) {
            log.info("[Object diff] field:{}=> old:{},new:{}", field.getName(), o1Value, o2Value);
          }
          // Case2: When one of them is null
          else if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)
              || Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            log.info("[Object diff] field:{}=> old:{},new:{}", field.getName(), o1Value, o2Value);
          }
          // Neither. Neither of them is null but their value matches. Do nothing.
        }
      } catch (Throwable t) {
        log.error("Field {} could not be compared", field.getName(), t);
      }
    }
  }

  /**
   * Returns the names of fields, inherited ones included, whose values differ by equals, with null
   * against non-null also counting. For example, old status "A" and new "B" adds "status", while
   * both null adds nothing.
   */
  public static <T> List<String> getChangedFields(T obj1, T obj2, Class<T> clazz,
      List<String> skipFields) {
    List<Field> fields = getAllFields(new ArrayList<>(), clazz);
    List<String> changedFields = new ArrayList<>();
    for (Field field : fields) {
      try {
        if (!skipFields.contains(field.getName())) {
          // Built against clazz, so an inherited field is read through its inherited getter.
          PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
          Object o1Value = pd.getReadMethod().invoke(obj1);
          Object o2Value = pd.getReadMethod().invoke(obj2);
          // Case1: When both are non null but their value do not match
          if (Objects.nonNull(o1Value) && Objects.nonNull(o2Value) && !o1Value.equals(o2Value)) {
            changedFields.add(field.getName());
          }
          // Case2: When one of them is null
          else if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)
              || Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            changedFields.add(field.getName());
          }
          // Neither. Neither of them is null but their value matches. Do nothing.
        }
      } catch (Throwable t) {
        log.error("Field {} could not be compared", field.getName(), t);
      }
    }
    return changedFields;
  }

  /**
   * Builds "type,id,nextType,nextId" for the node at index. An empty or null list or an
   * out-of-range index yields "". When there is no next node or its id is null, the tail becomes
   * ",0"; for example, the last node of type T with id 12 gives "T,12,,0".
   */
  public static String getEtaResponseKey(List<VehicleNodeTracking> vntList, int index) {
    if (CollectionUtils.isEmpty(vntList) || (index < 0 || index >= vntList.size())) {
      return "";
    }

    VehicleNodeTracking currentVehicleNode = vntList.get(index);
    String nextNodeType = "";
    Long nextNodeId = 0L;

    if ((index + 1) < vntList.size() && Objects.nonNull(vntList.get(index + 1).getNodeId())) {
      nextNodeType = vntList.get(index + 1).getNodeType().name();
      nextNodeId = vntList.get(index + 1).getNodeId();
    }
    return String
        .format("%s,%d,%s,%d", currentVehicleNode.getNodeType(), currentVehicleNode.getNodeId(),
            nextNodeType, nextNodeId);
  }

  /**
   * True only when etaDTOList lines up, position by position, with vntList from idx onward on node
   * id and type. For example, 5 nodes with idx 2 need exactly 3 DTOs, and DTO 0 is checked against
   * node 2. An idx equal to the size with an empty DTO list returns true.
   */
  public static boolean isVntNodesAndEtaNodesAreEqual(List<VehicleNodeTracking> vntList,
      List<NewEtaDTO> etaDTOList, int idx) {
    if (null == vntList || null == etaDTOList || (etaDTOList.size() != vntList.size() - idx)) {
      return false;
    }
    VehicleNodeTracking vnt;
    NewEtaDTO etaDTO;
    for (int i = idx; i < vntList.size(); i++) {
      vnt = vntList.get(i);
      etaDTO = etaDTOList.get(i - idx);
      if (!vnt.getNodeId().equals(etaDTO.getNodeId()) || !vnt.getNodeType()
          .equals(etaDTO.getNodeType())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects into an ArrayList and sorts it once with c at the end, not per element.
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
   * Same as toSortedArrayList but backed by a LinkedList.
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
   * Returns a new set holding a minus b, leaving both inputs unchanged. A null a gives null, and a
   * null or empty b gives a plain copy of a.
   */
  public static <T> Set<T> minus(Set<T> a, Set<T> b) {
    if (null != a) {
      Set<T> c = new HashSet<>(a);
      if (!CollectionUtils.isEmpty(b)) {
        c.removeAll(b);
      }
      return c;
    } else {
      return null;
    }
  }

  /**
   * Each source bean is copied into a new targetType built by its no-arg constructor. Items that
   * fail are left out, so the result can be shorter than sourceList, which must not be null.
   */
  public static <T1, T2> List<T2> copyProperties(List<T1> sourceList, Class<T2> targetType) {
    List<T2> targetList = new ArrayList<>();
    for (T1 t1 : sourceList) {
      try {
        T2 target = targetType.newInstance();
        BeanUtils.copyProperties(t1, target);
        targetList.add(target);
      } catch (Exception ex) {
        // Items that cannot be instantiated or copied are skipped
        log.error("Item not copied to type {}", targetType.getName(), ex);
      }
    }
    return targetList;
  }

  /**
   * Returns list of fields for class object including all of its parent class fields
   */
  public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
    // Appends to and returns the list passed in, subclass fields first, then each superclass in
    // turn up to Object.
    fields.addAll(Arrays.asList(type.getDeclaredFields()));

    if (type.getSuperclass() != null) {
      getAllFields(fields, type.getSuperclass());
    }

    return fields;
  }

  /**
   * Null-tolerant: one null returns the other, and both null return null. When the two are equal,
   * dt1 is returned.
   */
  public static DateTime getMaximumDateTime(DateTime dt1, DateTime dt2) {
    if (null == dt1) {
      return dt2;
    } else if (null == dt2) {
      return dt1;
    } else {
      return dt2.isAfter(dt1) ? dt2 : dt1;
    }
  }


}
