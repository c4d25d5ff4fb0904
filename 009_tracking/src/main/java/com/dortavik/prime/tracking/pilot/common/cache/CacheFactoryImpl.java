/*
 * Reads, queries, writes and evicts entries in named distributed maps of an injected Hazelcast
 * instance. Every method looks up the map by its cache key on each call, so callers share state
 * only through the cluster maps. Predicate variants run the filter on the map and copy the matches
 * into local collections.
 */
package com.dortavik.prime.tracking.pilot.common.cache;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class CacheFactoryImpl implements ICacheFactory {

  private static final Logger log = LoggerFactory.getLogger(CacheFactoryImpl.class);

  @Autowired
  private HazelcastInstance hazelcastInstance;

  private <ID, T> IMap<ID, T> getDistributedMapInstance(String cacheKey) {
    // getMap creates the named map on first access, so an unknown key gives an empty map rather
    // than an error.
    return hazelcastInstance.getMap(cacheKey);
  }

  @Override
  public <ID, T> T getObjectByKeyAndId(String cacheKey, ID id) {
    Map<ID, T> map = getDistributedMapInstance(cacheKey);
    return map.get(id);
  }

  @Override
  public <ID, T> Map<ID, T> getObjectMapByKeyAndIdIn(String cacheKey, Collection<ID> ids) {
    IMap<ID, T> map = getDistributedMapInstance(cacheKey);
    // Ids are copied into a HashSet because getAll takes a Set. Duplicate ids collapse to one
    // lookup, and ids with no stored value are left out of the result.
    return map.getAll(new HashSet<>(ids));
  }

  @Override
  public <ID, T> Map<ID, T> getMapByKey(String cacheKey) {
    Map<ID, T> map = getDistributedMapInstance(cacheKey);
    return map.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Override
  public <ID, T> Map<ID, T> getMapByKey(String cacheKey, Predicate<ID, T> predicate) {
    IMap<ID, T> map = getDistributedMapInstance(cacheKey);
    return map.entrySet(predicate).stream()
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Override
  public <ID, T> Set<T> getSetByKey(String cacheKey, Predicate<ID, T> predicate) {
    IMap<ID, T> map = getDistributedMapInstance(cacheKey);
    return new HashSet<>(map.values(predicate));
  }

  @Override
  public <ID, T> List<T> getListByKey(String cacheKey, Predicate<ID, T> predicate) {
    IMap<ID, T> map = getDistributedMapInstance(cacheKey);
    return new ArrayList<>(map.values(predicate));
  }

  @Override
  public void clearMapByKey(String cacheKey) {
    hazelcastInstance.getMap(cacheKey).clear();
  }

  @Override
  public <ID> void clearMapByKeyAndId(String cacheKey, ID id) {
    if (null != id && !getDistributedMapInstance(cacheKey)
        .tryRemove(id, 10, TimeUnit.SECONDS)) {
      hazelcastInstance.getMap(cacheKey).remove(id);
    }
  }

  @Override
  public <ID, T> T updateCacheByKeyAndId(String cacheKey, ID id, T t) {
    // A null value is not stored, and any existing entry under the id stays. The argument is
    // returned either way.
    if (null != t) {
      Map<ID, T> map = getDistributedMapInstance(cacheKey);
      map.put(id, t);
    }
    return t;
  }

  @Override
  public <ID, T> Set<ID> getKeySetByKey(String cacheKey) {
    IMap<ID, T> map = getDistributedMapInstance(cacheKey);
    return map.keySet();
  }

}
