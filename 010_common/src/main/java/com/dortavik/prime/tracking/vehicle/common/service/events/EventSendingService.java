/*
 * Builds trip events and posts them asynchronously to the pilot service's internal vehicle event
 * endpoint. A trip create event pairs a vehicle's next trip with its previous one. Each trip is
 * loaded as a line haul trip or a non-trip, with its node tracking rows, and converted to a common
 * DTO. Route change events are forwarded only after the old and new node lists are compared. Every
 * outgoing event goes through pushEventAsync, so the target URL is built in one place.
 */
package com.dortavik.prime.tracking.vehicle.common.service.events;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.dto.events.TripBaseEvent;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.service.PrimeEventPushService;
import com.dortavik.prime.tracking.vehicle.common.converter.LineHaulDtoConverter;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.NonTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class EventSendingService {
    private static final Logger log = LoggerFactory.getLogger(EventSendingService.class);

    @Value("${pitstop.internalurl}")
    private String PITSTOP_BASE_URL;

    @Value("${pilot.internalurl}")
    private String PILOT_BASE_URL;

    @Autowired
    private PrimeEventPushService eventPushService;

    @Autowired
    private LineHaulTripService lineHaulTripService;

    @Autowired
    private NonTripService ntService;

    @Autowired
    private VehicleNodeTrackingService vntService;

    // push trip create event for the previous and next trip of a vehicle to pilot
    public void pushTripCreateEvent(JourneyType prevTripType, Long prevTripId, JourneyType nextTripType,
        Long nextTripId){
        LinehaulTripDto prevTrip = getTripDto(prevTripType, prevTripId);
        LinehaulTripDto nextTrip = getTripDto(nextTripType, nextTripId);
        pushTripCreateEvent(prevTrip, nextTrip);
    }

    private LinehaulTripDto getTripDto(JourneyType type, Long id){
        // Tracking rows are fetched before the switch. A null type makes the switch throw
        // NullPointerException, and any type other than TRIP or NON_TRIP yields null.
        List<VehicleNodeTracking> vnts = vntService.findByJourneyTypeAndJourneyId(type, id);
        switch (type){

            case TRIP:
                LineHaulTrip lht = lineHaulTripService.getLineHaulTrip(id);
                return LineHaulDtoConverter.convertToLinehaulTripDto(lht, vnts, null);
            case NON_TRIP:
                NonTrip nt = ntService.getNonTrip(id);
                return LineHaulDtoConverter.convertToLinehaulTripDto(nt, vnts);
        }
        return null;


    }

    public void pushTripCreateEvent(LinehaulTripDto prevTrip, LinehaulTripDto nextTrip){
        TripBaseEvent tripEvent = new TripBaseEvent();
        // The event time is stamped at send time, not taken from either trip. Either trip may be
        // null when getTripDto returned null.
        tripEvent.setEventTimestamp(DateTime.now());
        tripEvent.setEventType(PrimeEventType.TRIP_EVENT_TRIP_CREATE);
        tripEvent.setNewTrip(nextTrip);
        tripEvent.setSameVehiclePrevTrip(prevTrip);
        pushEventAsync(tripEvent);
    }

    public void pushEventAsync(PrimeBaseEvent event) {
        // The base URL comes from the pilot.internalurl property, and the path is appended to it
        // as is.
        String url = PILOT_BASE_URL + "/internal/vehicleevents/one";
        eventPushService.postEventAsync(url, event, true);
    }

    // checks if route changed and then pushes route change event
    public void onTripRouteChangeAsync(TripBaseEvent tripEvent){
        // The flag starts as changed, and only the cases below clear it: both trips null, both
        // node lists empty or null, or equal-size lists whose sorted entries match pairwise. A
        // trip present on one side only, or lists of different sizes, count as a change.
        boolean routeChanged = true;
        if (tripEvent.getOldTrip()==null && tripEvent.getNewTrip()==null){
            routeChanged = false;
        }
        else if (tripEvent.getOldTrip()==null || tripEvent.getNewTrip()==null){
            routeChanged = true;
        }
        else if (CollectionUtils.isEmpty(tripEvent.getOldTrip().getNodeList()) &&
            CollectionUtils.isEmpty(tripEvent.getNewTrip().getNodeList())){
            routeChanged = false;

        }else {
            if (tripEvent.getOldTrip().getNodeList().size() == tripEvent.getNewTrip().getNodeList().size()){
                routeChanged = false;
                // Both lists are sorted in place in their natural order, so the event's own DTOs
                // are reordered before being pushed. Sorting makes the pairwise comparison
                // independent of the order the nodes arrived in.
                Collections.sort(tripEvent.getOldTrip().getNodeList());
                Collections.sort(tripEvent.getNewTrip().getNodeList());
                for (int i=0;i<tripEvent.getOldTrip().getNodeList().size(); i++) {
                    VehicleNodeTrackingDto oldVnt = tripEvent.getOldTrip().getNodeList().get(i);
                    VehicleNodeTrackingDto newVnt = tripEvent.getNewTrip().getNodeList().get(i);

                    // A mismatch in id, node id or stop sequence at any position marks the route
                    // as changed, and the loop still runs to the end. For example, old ids 1,2,3
                    // and new ids 1,2,4 differ at the third position, so the event is pushed.
                    if (!oldVnt.getId().equals(newVnt.getId()) ||
                        !oldVnt.getNodeId().equals(newVnt.getNodeId()) ||
                        !oldVnt.getStopSequence().equals(newVnt.getStopSequence())) {
                        routeChanged = true;
                    }
                }

            }
        }

        if (routeChanged){
            pushEventAsync(tripEvent);
        }
    }

}
