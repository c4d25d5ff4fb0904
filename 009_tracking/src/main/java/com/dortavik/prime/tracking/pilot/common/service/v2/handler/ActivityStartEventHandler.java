/*
 * Receives activity-start events from the event framework and hands each one whole to the activity
 * service after setting the system user, under a lock in the activity-start namespace.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityStartEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityStartEventHandler implements Handler<ActivityStartEvent> {

  @Autowired
  private ActivityService activityService;

  @Override
  @Locks(@Lock(ns = LockNamespace.ACTIVITY_START_EVENT, key = "#{#args[0].activityId}"))
  public void onEvent(ActivityStartEvent event) {
    UserContext.setSystemUser();
    activityService.handle(event);
  }
}
