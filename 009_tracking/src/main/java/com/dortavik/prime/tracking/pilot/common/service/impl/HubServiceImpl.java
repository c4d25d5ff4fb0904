/*
 * Reads hubs from the hub repository in several filtered forms, such as active, available, by code
 * and by id, and builds maps of them keyed by code or id. Two lookups are cached in "primeCache"
 * under the method name plus argument. The nearest-hub search measures spherical distance from a
 * point to each available hub, using all active hubs when no list is given; the range variant
 * reuses it and checks the distance again. A hub id is also mapped to a node code through the
 * node-hub mapping table.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeHubMapping;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HubRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeHubMappingRepository;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.common.util.SphericalUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class HubServiceImpl implements HubService {

  @Autowired
  HubRepository hubRepository;

  @Autowired
  NodeHubMappingRepository nodeHubMappingRepository;

  @Override
  public List<Hub> getAllActiveRealHubs() {
    return hubRepository.findByIsActiveAndHubAvailable(Boolean.TRUE, Boolean.TRUE);
  }

  @Override
  public List<Hub> getAllActiveHubs() {
    return hubRepository.findByIsActiveIsTrue();
  }

  @Override
  public List<Hub> getAllHubs() {
    return hubRepository.findAll();
  }

  /**
   * Null results are not cached, so an unknown or inactive code is queried again on every call.
   */
  @Override
  @Cacheable(value = "primeCache", key = "{#root.methodName, #hubCode}", unless = "#result == null")
  public Hub findByHubCode(String hubCode) {
    return hubRepository.findByCodeAndIsActiveIsTrue(hubCode);
  }

  @Override
  public Hub findByHubCodeIgnoreIsActive(String hubCode){
    return hubRepository.findByCode(hubCode);
  }

  /**
   * Unlike findByHubCode, this annotation has no unless clause, and it looks hubs up whether
   * active or not.
   */
  @Override
  @Cacheable(value = "primeCache", key = "{#root.methodName, #hubId}")
  public Hub findByHubId(Long hubId) {
    Optional<Hub> optionalHub = hubRepository.findById(hubId);
    return (optionalHub.isPresent()) ? optionalHub.get() : null;
  }

  @Override
  public Map<String, Hub> getHubMapByHubCode() {
    // If two active hubs share a code, the later one in list order replaces the earlier.
    List<Hub> activeHubs = hubRepository.findByIsActiveIsTrue();
    Map<String, Hub> hubMap = new HashMap<>();
    activeHubs.forEach(hub -> {
      Hub hub1 = hubMap.put(hub.getCode(), hub);
    });
    return hubMap;
  }

  @Override
  public Map<Long, Hub> getHubMapByHubId() {
    List<Hub> activeHubs = hubRepository.findByIsActiveIsTrue();
    Map<Long, Hub> hubMap = new HashMap<>();
    activeHubs.forEach(hub -> {
      Hub hub1 = hubMap.put(hub.getId(), hub);
    });
    return hubMap;
  }

  @Override
  public Map<Long, Hub> getHubMap(Collection<Long> hubIds) {
    List<Hub> hubs;
    // An empty or null id collection means all active hubs, not an empty map; Collectors.toMap
    // throws on duplicate ids.
    if (CollectionUtils.isEmpty(hubIds)) {
      hubs = hubRepository.findByIsActiveIsTrue();
    } else {
      hubs = hubRepository.findAllById(hubIds);
    }
    return hubs.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
  }

  @Override
  public Hub getNearestHub(Double latitude, Double longitude, List<Hub> hubList) {
    // A null or empty list falls back to all active hubs.
    if (CollectionUtils.isEmpty(hubList)) {
      hubList = getAllActiveHubs();
    }
    Double minDistance = Double.MAX_VALUE;
    Hub nearestHub = null;
    for (Hub hub : hubList) {
      // Skip hubs that are not available
      if (!hub.getHubAvailable()) {
        continue;
      }
      Double distance = SphericalUtil
          .computeDistanceBetween(latitude, longitude, hub.getLatitude(), hub.getLongitude());
      // Strict less-than keeps the first hub among equal distances; null is returned if no hub is
      // available.
      if (null != distance && distance < minDistance) {
        nearestHub = hub;
        minDistance = distance;
      }
    }
    return nearestHub;
  }

  @Override
  public List<Hub> findByHubIdIn(List<Long> hubIds) {
    return hubRepository.findByIdInAndIsActiveIsTrue(hubIds);
  }

  @Override
  public NodeDto getNodeDto(String hubCode) {
    // Throws if no active hub has this code; the node type is always PITSTOP.
    Hub hub = findByHubCode(hubCode);
    return new NodeDto(hub.getNodeId(), NodeType.PITSTOP);
  }

  @Override
  public Optional<String> getNodeCode(Long hubId) {
    if (hubId == null) {
      return Optional.empty();
    }

    Optional<Hub> hubOptional = hubRepository.findById(hubId);

    // Empty when the hub id is unknown or the hub's code has no mapping row.
    return hubOptional.flatMap(hub -> nodeHubMappingRepository.findByHubCode(hub.getCode())
        .map(NodeHubMapping::getNodeCode));
  }
  @Override
  public Hub getNearestHubWithinRange(Double latitude, Double longitude, Double rangeInMeters) {
    // Only available hubs among active hubs are considered; the range check is inclusive.
    Hub nearestHub = getNearestHub(latitude, longitude, null);
    if (null == nearestHub) {
      return null;
    }
    Double distance = SphericalUtil.computeDistanceBetween(latitude, longitude,
        nearestHub.getLatitude(), nearestHub.getLongitude());
    return null != distance && distance <= rangeInMeters ? nearestHub : null;
  }
}
