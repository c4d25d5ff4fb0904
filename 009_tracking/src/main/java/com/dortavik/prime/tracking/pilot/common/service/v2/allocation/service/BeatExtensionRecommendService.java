package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.pilot.common.service.v2.event.BeatExtensionRecommendEvent;

/**
 * The beat extension recommend service, implemented by BeatExtensionRecommendServiceImpl.
 */
public interface BeatExtensionRecommendService {
  void handleBeatExtensionEvent(BeatExtensionRecommendEvent event);
}
