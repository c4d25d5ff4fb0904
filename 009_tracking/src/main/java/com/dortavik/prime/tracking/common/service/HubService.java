package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import java.util.List;
import java.util.Map;

/**
 * The HubService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.HubService
 * extends it, so the one implementation serves both.
 */
public interface HubService {
  List<Hub> getAllActiveRealHubs();
  List<Hub> getAllHubs();
  Hub findByHubId(Long hubId);
  Map<Long, Hub> getHubMapByHubId();
  List<Hub> findByHubIdIn(List<Long> hubIds);

  /**
   * The nearest active, available hub at most rangeInMeters away from the point, or null.
   */
  Hub getNearestHubWithinRange(Double latitude, Double longitude, Double rangeInMeters);
}
