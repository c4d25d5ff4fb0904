/*
 * Spring service that handles PilotVehicleHoldEvent through the Handler interface, declaring locks
 * on the event's pilot and vnt ids for its onEvent entry point.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotVehicleHoldEvent;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PilotVehicleHoldEventHandler implements Handler<PilotVehicleHoldEvent> {

  @Autowired
  private ActivityDeletionService activityDeletionService;

  /**
   * Both keys are read from the first argument and share the PILOT_VEHICLE_HOLD_EVENT namespace,
   * so an event with pilotId 5 and vntId 12 names keys 5 and 12 there.
   */
  @Override
  @Locks({@Lock(ns = LockNamespace.PILOT_VEHICLE_HOLD_EVENT, key = "#{#args[0].pilotId}"),
      @Lock(ns = LockNamespace.PILOT_VEHICLE_HOLD_EVENT, key = "#{#args[0].vntId}")})
  public void onEvent(PilotVehicleHoldEvent event) {
  }
}
