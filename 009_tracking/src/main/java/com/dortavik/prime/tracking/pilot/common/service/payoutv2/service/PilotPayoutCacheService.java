package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.PilotPayoutCacheObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Per-pilot cache of PilotPayoutCacheObject, keyed by pilot id. The boolean on the get overloads
 * chooses between the cached map and recomputation from transactions, duties and reimbursements;
 * getCachedObject and getNonCachedObject fix that choice. The update methods recompute the objects
 * and return them, one per pilot for the Collection form.
 */
public interface PilotPayoutCacheService {
    void init();

    /**
     * Clear all cached data
     */
    void clear();

    /**
     * Get all cached Data
     *
     * @return Map<PilotId, PilotPayoutCacheObject>
     */
    Map<Long, PilotPayoutCacheObject> get();

    /**
     * Get PilotPayoutCacheObject for a given PilotId, If cache is to be used read from existing map, Else compute again
     *
     * @param pilotId
     * @param needCache
     * @return
     */
    PilotPayoutCacheObject get(Long pilotId, boolean needCache);

    /**
     * Returns PilotPayoutCacheObject for a given PilotId by computing it again
     *
     * @param pilotId
     * @return
     */
    PilotPayoutCacheObject getNonCachedObject(Long pilotId);

    /**
     * Returns PilotPayoutCacheObject for a given PilotId from the cache
     *
     * @param pilotId
     * @return
     */
    PilotPayoutCacheObject getCachedObject(Long pilotId);

    /**
     * Processes transactions, duties and reimbursements to update PilotPayoutCacheObject for a given Pilot
     *
     * @param pilotId
     */
    PilotPayoutCacheObject update(Long pilotId);

    /**
     * Processes transactions, duties, reimbursements etc. and compute required parameters
     * to update PilotPayoutCacheObject for each Pilot in given pilotIdList
     *
     * @param pilotIdList
     * @return List<PilotPayoutCacheObject>
     */
    List<PilotPayoutCacheObject> update(Collection<Long> pilotIdList);

    /**
     * If cache is to be used, read PilotPayoutCacheObject from existing map for each Pilot in given pilotIdList
     * Else, Processes transactions, duties, reimbursements etc. and compute required parameters
     * to fetch PilotPayoutCacheObject for each pilot in given pilotIdList
     *
     * @param pilotIdList
     * @param useCache
     * @return
     */
    Map<Long, PilotPayoutCacheObject> get(Collection<Long> pilotIdList, boolean useCache);
}
