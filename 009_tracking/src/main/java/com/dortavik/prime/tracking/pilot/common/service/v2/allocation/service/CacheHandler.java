package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.pilot.common.cache.ICacheFactory;
import com.hazelcast.query.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Base of the Hazelcast-backed caches. A subclass names its distributed map (getCacheKey), says
 * how to load one entry from the source (getNonCachedObject) and how to fill the cache (init).
 * update reloads an entry from the source; an entry the source no longer has is removed.
 *
 * @param <T> cached value
 * @param <ID> cache key
 */
public abstract class CacheHandler<T, ID> {

  @Autowired
  private ICacheFactory cacheFactory;

  public abstract void init();

  public abstract String getCacheKey();

  public abstract T getNonCachedObject(ID id);

  /**
   * With useCache, a cached entry is returned as it is and a missing one is loaded and cached;
   * without it, the entry is always reloaded from the source.
   */
  public T get(ID id, boolean useCache) {
    if (useCache) {
      T cached = getCachedObject(id);
      if (null != cached) {
        return cached;
      }
    }
    return update(id);
  }

  /** Same as get(id, useCache) for each id; ids with no entry are left out of the map. */
  public Map<ID, T> get(Collection<ID> ids, boolean useCache) {
    Map<ID, T> result = new HashMap<>();
    if (CollectionUtils.isEmpty(ids)) {
      return result;
    }
    List<ID> toLoad = new ArrayList<>(ids);
    if (useCache) {
      Map<ID, T> cached = cacheFactory.getObjectMapByKeyAndIdIn(getCacheKey(), ids);
      if (null != cached) {
        cached.forEach((id, value) -> {
          if (null != value) {
            result.put(id, value);
          }
        });
      }
      toLoad.removeAll(result.keySet());
    }
    for (ID id : toLoad) {
      T value = update(id);
      if (null != value) {
        result.put(id, value);
      }
    }
    return result;
  }

  /** Snapshot of every cached entry. */
  public Map<ID, T> get() {
    return cacheFactory.getMapByKey(getCacheKey());
  }

  /** Snapshot of the cached entries that match the predicate. */
  public Map<ID, T> get(Predicate<ID, T> predicate) {
    return cacheFactory.getMapByKey(getCacheKey(), predicate);
  }

  public List<T> getList(Predicate<ID, T> predicate) {
    return cacheFactory.getListByKey(getCacheKey(), predicate);
  }

  public Set<T> getSet(Predicate<ID, T> predicate) {
    return cacheFactory.getSetByKey(getCacheKey(), predicate);
  }

  /** The cached entry only, null when absent; the source is not read. */
  public T getCachedObject(ID id) {
    if (null == id) {
      return null;
    }
    return cacheFactory.getObjectByKeyAndId(getCacheKey(), id);
  }

  public Set<ID> keySet() {
    return cacheFactory.getKeySetByKey(getCacheKey());
  }

  /** Reloads the entry from the source and caches it; removes it when the source has none. */
  public T update(ID id) {
    T nonCachedObject = getNonCachedObject(id);
    if (null == nonCachedObject) {
      clear(id);
      return null;
    }
    return update(id, nonCachedObject);
  }

  /** update(id) for each id; ids the source has no entry for are left out of the list. */
  public List<T> update(Collection<ID> ids) {
    List<T> result = new ArrayList<>();
    if (CollectionUtils.isEmpty(ids)) {
      return result;
    }
    for (ID id : ids) {
      T value = update(id);
      if (null != value) {
        result.add(value);
      }
    }
    return result;
  }

  public T update(ID id, T t) {
    return cacheFactory.updateCacheByKeyAndId(getCacheKey(), id, t);
  }

  public void clear() {
    cacheFactory.clearMapByKey(getCacheKey());
  }

  public void clear(ID id) {
    cacheFactory.clearMapByKeyAndId(getCacheKey(), id);
  }
}
