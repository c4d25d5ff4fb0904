/*
 * Applies vehicle start and stop events from pilot to stored vehicle node tracking records. Each
 * event's tracking id is used to look up its record, and the matching pilot timestamp is set on
 * it. For non-trip journeys the actual timestamp is set as well, and then the record is saved. The
 * list overload feeds each event through the single-event path in list order.
 */
package com.dortavik.prime.tracking.vehicle.common.service.events;

import com.dortavik.prime.tracking.common.dto.events.PilotBaseEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventProcessingServiceImpl implements EventProcessingService {

    private static final Logger log = LoggerFactory.getLogger(EventProcessingServiceImpl.class);

    @Autowired
    private VehicleNodeTrackingService vntService;

    @Override
    public void processPilotEvent(PrimeBaseEvent event) {
        log.debug("Processing event : {}", event);
        // Only the two vehicle start and stop types are acted on, and every other event type is
        // ignored silently. Events of these two types must be PilotBaseEvent instances, or the
        // cast throws ClassCastException.
        switch (event.getEventType()) {
            case PILOT_EVENT_VEHICLE_START:
            case PILOT_EVENT_VEHICLE_STOP:
                updateVehicleInOutTimeFromPilot((PilotBaseEvent)event);
                break;
            default:
                break;
        }
    }

    private void updateVehicleInOutTimeFromPilot(PilotBaseEvent event) {
        // Events without a tracking id, and ids with no stored record, are dropped without saving
        // anything.
        if (event.getVehicleNodeTrackingId() == null) return;
        VehicleNodeTracking vnt = vntService.getVehicleNodeTracking(event.getVehicleNodeTrackingId());
        if (vnt != null) {
            switch (event.getEventType()) {
                case PILOT_EVENT_VEHICLE_START:
                    vnt.setPilotOutTimestamp(event.getEventTimestamp());
                    // Only NON_TRIP journeys take the pilot time as the actual out time; for other
                    // journey types only the pilot field changes.
                    if (vnt.getJourneyType() == JourneyType.NON_TRIP) {
                        vnt.setActualOutTimestamp(event.getEventTimestamp());
                    }
                    break;
                case PILOT_EVENT_VEHICLE_STOP:
                    vnt.setPilotInTimestamp(event.getEventTimestamp());
                    if (vnt.getJourneyType() == JourneyType.NON_TRIP) {
                        vnt.setActualInTimestamp(event.getEventTimestamp());
                    }
                    break;
            }
            vntService.save(vnt);
        }
    }

    @Override
    public void processPilotEvent(List<PrimeBaseEvent> events) {
        for (PrimeBaseEvent e : events) {
            processPilotEvent(e);
        }
    }

}
