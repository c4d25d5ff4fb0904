/*
 * Under the "productionschedule" profile, this service answers pilot-pool cache queries by calling
 * the pilot service's /cache/pilot-pool REST endpoints instead of holding entries itself. init,
 * clear, getCacheKey and getNonCachedObject do nothing or return null. get() builds the full map
 * on each call: it fetches the remote map, trims it to users with the PILOT role and bulk-fetches
 * any pilots that are missing. Every query method then filters that freshly built map in memory,
 * so each query repeats the remote fetch and the role lookup. The only state between calls is the
 * injected clients and the base URL.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.hazelcast.query.Predicate;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Profile({"productionschedule"})
public class DerivedPilotCacheServiceImpl implements PilotPoolCacheService {

    private final static Logger log = LoggerFactory.getLogger(DerivedPilotCacheServiceImpl.class);

    @Value("${pilot.internalurl}")
    private String PILOT_BASE_URL;

    @Autowired
    private IPrimeRestClient primeRestClient;
    @Autowired
    private UserService userService;

    @Override
    public void init() {
    }

    @Override
    public String getCacheKey() {
        return null;
    }

    @Override
    public void clear() {

    }

    // Fetches the remote map, drops entries whose ids are no longer pilots, then tops up any pilot
    // ids it lacks with one bulk call. For example,
    // with 10 pilots and 8 entries, the 2 missing ids are fetched and merged. Only a count
    // mismatch triggers the top-up.
    @Override
    public Map<Long, PilotCacheObject> get() {
        Map<Long, PilotCacheObject> map = getCachedMap();
        List<User> pilots = userService.findByRole(UserRole.PILOT.getValue());
        List<Long> pilotIds = pilots.stream().map(User::getId).collect(Collectors.toList());
        // Calling retainAll on the key set removes the non-pilot entries from the map itself.
        // Wrapping the ids in a HashSet gives constant-time lookups during the retain.
        map.keySet().retainAll(new HashSet<>(pilotIds));
        // After the retain, every key is a pilot id, so a size difference means some pilots have
        // no entry. If findByRole returned a duplicate id, the sizes could differ with nothing
        // missing; the top-up then passes an empty list and adds nothing.
        if (pilots.size() != map.size()) {
            List<Long> remainingPilotIds = CommonUtils.minus(pilotIds, new ArrayList<>(map.keySet()));
            // Missing entries are requested with useCache true. An empty id list returns an empty
            // map without any remote call.
            map.putAll(get(remainingPilotIds, true));
        }
        return map;
    }

    @Override
    public Set<PilotCacheObject> getSet(Predicate<Long, PilotCacheObject> predicate) {
        // The predicate is applied to each whole map entry (key and value). Collecting into a
        // HashSet merges any PilotCacheObjects that are equal.
        return get().entrySet().stream().filter(e -> predicate.apply(e)).map(Map.Entry::getValue)
                .collect(Collectors.toCollection(HashSet::new));
    }

    // A null response or a null body both yield a new empty HashMap, so get() always has a map to
    // trim and top up.
    private Map<Long, PilotCacheObject> getCachedMap() {
        ParameterizedTypeReference<PrimeResponse<Map<Long, PilotCacheObject>>> typeReference = new ParameterizedTypeReference<PrimeResponse<Map<Long, PilotCacheObject>>>() {
        };
        PrimeResponse<Map<Long, PilotCacheObject>> mapPrimeResponse =
                primeRestClient.get(PILOT_BASE_URL + "/cache/pilot-pool", null, typeReference, false, false);
        if (null != mapPrimeResponse && null != mapPrimeResponse.getResponse()) {
            return mapPrimeResponse.getResponse();
        }
        return new HashMap<>();
    }

    @Override
    public PilotCacheObject get(Long key, boolean useCache) {
        ParameterizedTypeReference<PrimeResponse<PilotCacheObject>> typeReference = new ParameterizedTypeReference<PrimeResponse<PilotCacheObject>>() {
        };
        // The flag is concatenated into the query string; for example, useCache true gives
        // ".../cache/pilot-pool/{id}?useCache=true". The key is passed as the trailing argument
        // alongside the {id} placeholder.
        PrimeResponse<PilotCacheObject> mapPrimeResponse =
                primeRestClient.get(PILOT_BASE_URL + "/cache/pilot-pool/{id}?useCache=" + useCache,
                        null, typeReference, false, false, key);
        return null == mapPrimeResponse ? null : mapPrimeResponse.getResponse();
    }

    @Override
    public Map<Long, PilotCacheObject> get(Collection<Long> keys, boolean useCache) {
        // A null or empty collection returns an empty map without a remote call.
        if (CollectionUtils.isEmpty(keys)) {
            return new HashMap<>();
        }
        ParameterizedTypeReference<PrimeResponse<Map<Long, PilotCacheObject>>> typeReference = new ParameterizedTypeReference<PrimeResponse<Map<Long, PilotCacheObject>>>() {
        };
        PrimeResponse<Map<Long, PilotCacheObject>> mapPrimeResponse =
                primeRestClient.post(PILOT_BASE_URL + "/cache/pilot-pool-bulk", null, new ArrayList<>(keys), typeReference, false, false);
        if (null != mapPrimeResponse && null != mapPrimeResponse.getResponse()) {
            return mapPrimeResponse.getResponse();
        }
        return new HashMap<>();
    }

    @Override
    public PilotCacheObject getNonCachedObject(Long key) {
        return null;
    }

    @Override
    public PilotCacheObject getCachedObject(Long key) {
        // Always asks the remote side with useCache set to true.
        return get(key, true);
    }

    @Override
    public PilotCacheObject update(Long pilotId) {
        ParameterizedTypeReference<PrimeResponse<PilotCacheObject>> typeReference = new ParameterizedTypeReference<PrimeResponse<PilotCacheObject>>() {
        };
        // A POST to the per-pilot path with pilotId as the trailing argument for {id}. It returns
        // the refreshed object, or null if no response came back.
        PrimeResponse<PilotCacheObject> mapPrimeResponse =
                primeRestClient.post(PILOT_BASE_URL + "/cache/pilot-pool/{id}", null, typeReference, false, false, pilotId);
        return null == mapPrimeResponse ? null : mapPrimeResponse.getResponse();
    }

    @Override
    public List<PilotCacheObject> update(Collection<Long> pilotIds) {
        // This makes one remote call per id. Null results are skipped, so for example 5 ids with 2
        // null replies give a list of 3, in the collection's iteration order.
        List<PilotCacheObject> updatedList = new LinkedList<>();
        for (Long pilotId : pilotIds) {
            PilotCacheObject updatedObject = update(pilotId);
            if (null != updatedObject) {
                updatedList.add(updatedObject);
            }
        }
        return updatedList;
    }

    @Override
    public List<PilotCacheObject> getPilotsAvailableForNodeBefore(NodeDto nodeDto, DateTime endTimestamp) {
        // Pilots with no next-available timestamp are excluded. The isBefore check is strict, so a
        // pilot available exactly at endTimestamp is not returned.
        return get().values().stream()
                .filter(p -> nodeDto.equals(p.getAllocationNodeDto())
                        && p.getNextAvailableTimestamp() != null && p.getNextAvailableTimestamp().isBefore(endTimestamp))
                .collect(Collectors.toList());
    }

    @Override
    public List<PilotCacheObject> getPilotsAtNodeWithState(NodeDto node, PilotState pilotState) {
        return get().values().stream()
                .filter(p -> p.getPilotState().equals(pilotState) && p.getCurrentNodeDto().equals(node))
                .collect(Collectors.toList());
    }

    @Override
    public List<PilotCacheObject> getPilotsAtNodeTypeWithStatePredicate(NodeType nodeType, PilotState pilotState) {
        return get().values().stream()
                .filter(p -> pilotState.equals(p.getPilotState()) && nodeType.equals(p.getCurrentNodeDto().getNodeType()) && p.getCurrentNodeDto().equals(p.getAllocationNodeDto()))
                .collect(Collectors.toList());
    }

    @Override
    public List<PilotCacheObject> getPilotsAtNodeWithStateIn(NodeDto node, List<PilotState> pilotStates) {
        return get().values().stream()
                .filter(p -> pilotStates.contains(p.getPilotState()) && p.getCurrentNodeDto().equals(node))
                .collect(Collectors.toList());
    }

    @Override
    public List<PilotCacheObject> getPilotsWithState(PilotState pilotState) {
        return get().values().stream()
                .filter(p -> p.getPilotState().equals(pilotState))
                .collect(Collectors.toList());
    }

    @Override
    public List<PilotCacheObject> getPilotsWithHomeNode(NodeDto node) {
        // Compares each pilot's home node with the argument by calling equals on the home node.
        return get().values().stream().filter(p -> p.getHomeNode().equals(node))
                .collect(Collectors.toList());
    }

    @Override
    public List<PilotCacheObject> getPilotsWithHomeNodeAndState(NodeDto node, PilotState pilotState) {
        return get().values().stream()
                .filter(p -> p.getHomeNode().equals(node) && p.getPilotState().equals(pilotState))
                .collect(Collectors.toList());
    }

    @Override
    @Deprecated
    public List<PilotCacheObject> getPilotsWithNATLessThan(DateTime closeWindow) {
        // The timestamp is read without a null check, so a pilot with no next-available timestamp
        // throws NullPointerException here.
        return get().values().stream().filter(p -> p.getNextAvailableTimestamp().isBefore(closeWindow))
                .collect(Collectors.toList());
    }
}
