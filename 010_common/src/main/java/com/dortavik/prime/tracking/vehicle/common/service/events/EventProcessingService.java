/*
 * Contract for consuming pilot events, either one at a time or as a list handled by the same
 * logic.
 */
package com.dortavik.prime.tracking.vehicle.common.service.events;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;

import java.util.List;

public interface EventProcessingService {

    public void processPilotEvent(PrimeBaseEvent e);

    public void processPilotEvent(List<PrimeBaseEvent> eventList);
}
