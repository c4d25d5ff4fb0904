/*
 * Turns an extend-update event into a call on the extended-activity service with only the event's
 * activityId, under a lock in the extend-update namespace keyed on that same id.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityExtendUpdateEvent;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ActivityExtendUpdateEventHandler implements Handler<ActivityExtendUpdateEvent> {

  private final ActivityExtendedService activityExtendedService;

  @Override
  @Locks(@Lock(ns = LockNamespace.ACTIVITY_EXTEND_UPDATE_EVENT, key = "#{#args[0].activityId}"))
  public void onEvent(ActivityExtendUpdateEvent event) {
    // Only the id reaches the service, and no system user is set in the context before the call.
    activityExtendedService.handle(event.getActivityId());
  }
}
