/*
 * Declares pilot event processing for a single event or for a list of events.
 */
package com.dortavik.prime.tracking.vehicle.common.service.events;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;

import java.util.List;

public interface PilotEventProcessingService {

  void processPilotEvent(PrimeBaseEvent event);

  void processPilotEvent(List<PrimeBaseEvent> events);

}
