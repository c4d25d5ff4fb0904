/*
 * Forwards beat-extension recommendation events to the recommendation service after setting the
 * system user in the context.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.BeatExtensionRecommendService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.BeatExtensionRecommendEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BeatExtensionRecommendEventHandler implements Handler<BeatExtensionRecommendEvent> {

  @Autowired
  private BeatExtensionRecommendService beatExtensionRecommendService;

  @Override
  public void onEvent(BeatExtensionRecommendEvent event) {
    UserContext.setSystemUser();
    beatExtensionRecommendService.handleBeatExtensionEvent(event);
  }
}
