/*
 * Declares a cache of ErpCacheObject keyed by pilot id; every method matches one of
 * CacheHandler's, so a CacheHandler subclass can implement it.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ErpCacheObject;

public interface ErpCacheService {
  void init();
  String getCacheKey();
  void clear();
  ErpCacheObject get(Long pilotId, boolean useCache);
  ErpCacheObject getNonCachedObject(Long pilotId);
  ErpCacheObject getCachedObject(Long pilotId);
  ErpCacheObject update(Long pilotId);
}
