/*
 * Triggers incentive generation for one pilot trip by passing the event's pilotTripId to the
 * payout event generator's generateIncentiveV2.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IncentiveEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IncentiveEventHandler implements Handler<IncentiveEvent> {

  @Autowired
  private PayoutEventGenerator eventGenerator;

  @Override
  @Locks(@Lock(ns = LockNamespace.INCENTIVE_EVENT, key = "#{#args[0].pilotTripId}"))
  public void onEvent(IncentiveEvent event) {
    eventGenerator.generateIncentiveV2(event.getPilotTripId());
  }
}
