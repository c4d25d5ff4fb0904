package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ListUtils {

  private ListUtils() {
  }

  /**
   * Consecutive chunks of at most chunkSize elements, in order; 5 elements by 2 give [2, 2, 1].
   */
  public static <T> List<List<T>> getChunkList(List<T> list, int chunkSize) {
    List<List<T>> chunks = new ArrayList<>();
    for (int i = 0; i < list.size(); i += chunkSize) {
      chunks.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + chunkSize))));
    }
    return chunks;
  }

  /**
   * The mapped values without duplicates, in first-seen order.
   */
  public static <T, R> List<R> getUniqueMappedValues(Collection<T> values,
      Function<? super T, ? extends R> mapper) {
    return values.stream().map(mapper).distinct().collect(Collectors.toList());
  }

  /**
   * Page number page (zero-based) of pageSize elements. totalPages is the number of pages needed
   * for the whole list (0 for an empty list); a page beyond the list has no objects.
   */
  public static <T> PaginationDto paginateList(List<T> list, int page, int pageSize) {
    int totalPages = (list.size() + pageSize - 1) / pageSize;
    int from = Math.min(list.size(), page * pageSize);
    int to = Math.min(list.size(), from + pageSize);
    List<T> objects = from < to ? new ArrayList<>(list.subList(from, to)) : Collections.emptyList();
    return new PaginationDto(objects, page, totalPages, pageSize);
  }

  /**
   * The values that pass the filter, in order.
   */
  public static <T> List<T> filterValues(Collection<T> values, Predicate<? super T> filter) {
    return values.stream().filter(filter).collect(Collectors.toList());
  }

  /**
   * The values grouped by their key (a null key too), each group in order.
   */
  public static <T, K> Map<K, List<T>> groupBy(Collection<T> values,
      Function<? super T, ? extends K> keyMapper) {
    Map<K, List<T>> groups = new HashMap<>();
    for (T value : values) {
      groups.computeIfAbsent(keyMapper.apply(value), key -> new ArrayList<>()).add(value);
    }
    return groups;
  }
}
