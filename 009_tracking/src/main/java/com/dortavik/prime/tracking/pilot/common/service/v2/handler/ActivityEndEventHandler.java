/*
 * Receives activity-end events from the event framework and forwards each one whole to the same
 * activity service handle entry point that the start and delete handlers use.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityEndEventHandler implements Handler<ActivityEndEvent> {

  @Autowired
  private ActivityService activityService;

  @Override
  @Locks(@Lock(ns = LockNamespace.ACTIVITY_END_EVENT, key = "#{#args[0].activityId}"))
  public void onEvent(ActivityEndEvent activityEndEvent) {
    UserContext.setSystemUser();
    activityService.handle(activityEndEvent);
  }
}
