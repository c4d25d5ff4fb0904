/*
 * Defines cache access by a string key naming a map and an id within it. It offers single and bulk
 * lookup, whole-map or predicate-filtered reads as a map, set or list, single-entry or whole-map
 * eviction, and put.
 */
package com.dortavik.prime.tracking.pilot.common.cache;

import com.hazelcast.query.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICacheFactory {

  <ID, T> T getObjectByKeyAndId(String cacheKey, ID id);

  <ID, T> Map<ID, T> getObjectMapByKeyAndIdIn(String cacheKey, Collection<ID> ids);

  <ID, T> Map<ID, T> getMapByKey(String cacheKey);

  <ID, T> Map<ID, T> getMapByKey(String cacheKey, Predicate<ID, T> predicate);

  <ID, T> Set<T> getSetByKey(String cacheKey, Predicate<ID, T> predicate);

  <ID, T> List<T> getListByKey(String cacheKey, Predicate<ID, T> predicate);

  void clearMapByKey(String cacheKey);

  <ID> void clearMapByKeyAndId(String cacheKey, ID id);

  <ID, T> T updateCacheByKeyAndId(String cacheKey, ID id, T t);

  <ID, T> Set<ID> getKeySetByKey(String cacheKey);
}
