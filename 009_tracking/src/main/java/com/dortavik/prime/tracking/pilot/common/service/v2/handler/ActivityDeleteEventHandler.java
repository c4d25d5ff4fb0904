/*
 * Receives activity-delete events from the event framework and hands each one whole to the
 * activity service, under a lock in the activity-delete namespace keyed on the event's activityId.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityDeleteEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityDeleteEventHandler implements Handler<ActivityDeleteEvent> {

  @Autowired
  private ActivityService activityService;

  @Override
  @Locks(@Lock(ns = LockNamespace.ACTIVITY_DELETE_EVENT, key = "#{#args[0].activityId}"))
  public void onEvent(ActivityDeleteEvent activityDeleteEvent) {
    // Marks the context as the system user first, so the service call that follows runs with it
    // set.
    UserContext.setSystemUser();
    activityService.handle(activityDeleteEvent);
  }
}
