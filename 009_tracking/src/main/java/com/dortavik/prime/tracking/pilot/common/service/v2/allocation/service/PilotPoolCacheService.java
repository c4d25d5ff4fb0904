/*
 * Pilot pool cache keyed by pilot id, with single and bulk reads behind a useCache switch,
 * refreshes, and queries that pick pilots by node, node type, state, home node or next available
 * time. MatchingServiceImpl takes its candidate pilots from getPilotsAvailableForNodeBefore and
 * the pilots waiting at a node from getPilotsAtNodeWithState.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.hazelcast.query.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The pilot pool cache service, implemented by DerivedPilotCacheServiceImpl.
 */
public interface PilotPoolCacheService {
  void init();
  String getCacheKey();
  void clear();
  Map<Long, PilotCacheObject> get();
  Set<PilotCacheObject> getSet(Predicate<Long, PilotCacheObject> predicate);
  PilotCacheObject get(Long key, boolean useCache);
  Map<Long, PilotCacheObject> get(Collection<Long> keys, boolean useCache);
  PilotCacheObject getNonCachedObject(Long key);
  PilotCacheObject getCachedObject(Long key);
  PilotCacheObject update(Long pilotId);
  /**
   * The bulk refresh returns a list, not a map, so results are tied back to ids through each
   * object's pilotId.
   */
  List<PilotCacheObject> update(Collection<Long> pilotIds);
  /**
   * Matching drops any returned pilot whose next available time is null before it builds its
   * inputs.
   */
  List<PilotCacheObject> getPilotsAvailableForNodeBefore(NodeDto nodeDto, DateTime endTimestamp);
  List<PilotCacheObject> getPilotsAtNodeWithState(NodeDto node, PilotState pilotState);
  List<PilotCacheObject> getPilotsAtNodeTypeWithStatePredicate(NodeType nodeType, PilotState pilotState);
  List<PilotCacheObject> getPilotsAtNodeWithStateIn(NodeDto node, List<PilotState> pilotStates);
  List<PilotCacheObject> getPilotsWithState(PilotState pilotState);
  List<PilotCacheObject> getPilotsWithHomeNode(NodeDto node);
  List<PilotCacheObject> getPilotsWithHomeNodeAndState(NodeDto node, PilotState pilotState);
  List<PilotCacheObject> getPilotsWithNATLessThan(DateTime closeWindow);
}
