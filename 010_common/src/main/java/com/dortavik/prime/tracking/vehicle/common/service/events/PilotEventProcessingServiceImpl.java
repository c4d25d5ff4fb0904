/*
 * Applies pilot vehicle start and stop events to stored vehicle node tracking records, recording
 * each event's timestamp as the pilot out or in time. A single event is dispatched on its type,
 * and other types are ignored. The list overload sends each event through the same single-event
 * path, in order.
 */
package com.dortavik.prime.tracking.vehicle.common.service.events;

import com.dortavik.prime.tracking.common.dto.events.PilotBaseEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotEventProcessingServiceImpl implements PilotEventProcessingService {

  private static final Logger log = LoggerFactory
      .getLogger(PilotEventProcessingServiceImpl.class);

  @Autowired private VehicleNodeTrackingService vntService;

  @Override
  public void processPilotEvent(PrimeBaseEvent event) {
    log.debug("Processing event : {}", event);
    // Only the two vehicle event types reach the update, and they are cast to PilotBaseEvent; any
    // other event type passes through without effect.
    switch (event.getEventType()) {
    case PILOT_EVENT_VEHICLE_START:
    case PILOT_EVENT_VEHICLE_STOP:
      updateVehicleInOutTimeFromPilot((PilotBaseEvent) event);
      break;
    }
  }

  private void updateVehicleInOutTimeFromPilot(PilotBaseEvent event) {
    // Events without a tracking id, or whose record lookup returns null, change nothing.
    if (event.getVehicleNodeTrackingId() == null) {
      return;
    }
    VehicleNodeTracking vnt = vntService.getVehicleNodeTracking(event.getVehicleNodeTrackingId());
    if (vnt != null) {
      switch (event.getEventType()) {
      // A start marks the vehicle leaving, so it sets the out time, and a stop sets the in time.
      case PILOT_EVENT_VEHICLE_START:
        vnt.setPilotOutTimestamp(event.getEventTimestamp());
        break;
      case PILOT_EVENT_VEHICLE_STOP:
        vnt.setPilotInTimestamp(event.getEventTimestamp());
        break;
      }
      // The record is saved only after it has been found and its timestamp set.
      vntService.save(vnt);
    }
  }

  @Override
  public void processPilotEvent(List<PrimeBaseEvent> events) {
    // If one event throws, the loop stops and the remaining events are not processed.
    for (PrimeBaseEvent e : events) {
      processPilotEvent(e);
    }
  }

}
