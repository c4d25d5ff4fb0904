/*
 * Extends the shared HubService with hub lookups by code or id, singly, in bulk or as maps keyed
 * by code or id, with active and real-hub listings, a nearest-hub pick from a given list, and
 * conversion between node codes and ids.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface HubService extends com.dortavik.prime.tracking.common.service.HubService {
  List<Hub> getAllActiveRealHubs();
  List<Hub> getAllHubs();
  List<Hub> getAllActiveHubs();
  Hub findByHubCode(String hubCode);
  Hub findByHubCodeIgnoreIsActive(String hubCode);
  Hub findByHubId(Long hubId);
  Map<String, Hub> getHubMapByHubCode();
  Map<Long, Hub> getHubMapByHubId();
  Map<Long, Hub> getHubMap(Collection<Long> hubIds);
  Hub getNearestHub(Double lattitude, Double longitude, List<Hub> hubs);
  List<Hub> findByHubIdIn(List<Long> hubIds);
  NodeDto getNodeDto(String nodeCode);
  /**
   * Returns an Optional, so callers must check for presence before using the code.
   */
  Optional<String> getNodeCode(Long nodeId);
}
