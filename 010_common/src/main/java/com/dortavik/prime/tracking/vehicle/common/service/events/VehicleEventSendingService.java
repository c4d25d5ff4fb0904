/*
 * Builds trip events and posts them asynchronously to the vehicle events endpoint under the
 * configured pilot.internalurl base. A trip create event is built from a non-trip and its node
 * tracking records. pushEventAsync then enriches it with the previous trip for the same journey
 * type and id, along with that trip's nodes. A route change event is pushed only when comparing
 * the old and new trips node by node finds a difference.
 */
package com.dortavik.prime.tracking.vehicle.common.service.events;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.dto.events.TripBaseEvent;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripOnlyDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.service.PrimeEventPushService;
import com.dortavik.prime.tracking.vehicle.common.converter.LineHaulDtoConverter;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.GenericTripService;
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
public class VehicleEventSendingService {

  private static final Logger log = LoggerFactory.getLogger(VehicleEventSendingService.class);

  @Value("${pitstop.internalurl}")
  public String PITSTOP_BASE_URL;

  @Value("${pilot.internalurl}")
  public String PILOT_BASE_URL;

  @Autowired public PrimeEventPushService eventPushService;

  @Autowired public GenericTripService genericTripService;

  @Autowired public VehicleNodeTrackingService vehicleNodeTrackingService;

  public void pushTripCreateEvent(
      final NonTrip nonTrip, final List<VehicleNodeTracking> vntList) {
    final TripBaseEvent tripEvent = new TripBaseEvent();
    // The timestamp is the moment of pushing, not a time taken from the non-trip.
    tripEvent.setEventTimestamp(DateTime.now());
    tripEvent.setEventType(PrimeEventType.TRIP_EVENT_TRIP_CREATE);
    tripEvent.setNewTrip(LineHaulDtoConverter.convertToLinehaulTripDto(nonTrip, vntList));
    pushEventAsync(tripEvent);
  }

  public void pushEventAsync(final PrimeBaseEvent event) {
    // Every event type is posted to this one endpoint.
    final String url = PILOT_BASE_URL + "/internal/vehicleevents/one";
    // Only trip create events are enriched; all other events are posted unchanged.
    if (event.getEventType() == PrimeEventType.TRIP_EVENT_TRIP_CREATE) {
      final TripBaseEvent tripEvent = (TripBaseEvent) event;
      // The lookup uses the new trip's journey type and id; when it finds nothing, the event is
      // sent without a previous trip.
      final LinehaulTripOnlyDto prevTrip =
          genericTripService.getPrevTrip(
              tripEvent.getNewTrip().getJourneyType(), tripEvent.getNewTrip().getJourneyId());
      if (prevTrip != null) {
        final LinehaulTripDto prevTripDto = new LinehaulTripDto(prevTrip);
        // The previous trip's node records are fetched by its own journey keys and converted, so
        // the attached trip carries its stops.
        final List<VehicleNodeTracking> vntList =
            vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(
                prevTrip.getJourneyType(), prevTrip.getJourneyId());
        prevTripDto.setNodeList(LineHaulDtoConverter.convertToVehicleNodeTrackingDto(vntList));
        tripEvent.setSameVehiclePrevTrip(prevTripDto);
      }
    }
    eventPushService.postEventAsync(url, event, true);
  }

  public void onTripRouteChangeAsync(final TripBaseEvent tripEvent) {
    // Starting from true covers the case where exactly one of the old and new trips is null,
    // meaning a trip was added or removed.
    boolean routeChanged = true;
    if (tripEvent.getOldTrip() == null && tripEvent.getNewTrip() == null) {
      routeChanged = false;
    } else if (tripEvent.getOldTrip() != null && tripEvent.getNewTrip() != null) {
      // Two trips that both have no nodes count as unchanged.
      if (CollectionUtils.isEmpty(tripEvent.getOldTrip().getNodeList())
          && CollectionUtils.isEmpty(tripEvent.getNewTrip().getNodeList())) {
        routeChanged = false;
      } else if (tripEvent.getOldTrip().getNodeList().size()
          == tripEvent.getNewTrip().getNodeList().size()) {
        routeChanged = false;
        // Sorting happens in place and uses the DTO's natural order, so the event's own lists are
        // reordered before they are pushed. Aligning both lists this way lets the loop compare
        // nodes position by position.
        Collections.sort(tripEvent.getOldTrip().getNodeList());
        Collections.sort(tripEvent.getNewTrip().getNodeList());
        for (int i = 0; i < tripEvent.getOldTrip().getNodeList().size(); i++) {
          final VehicleNodeTrackingDto oldVnt = tripEvent.getOldTrip().getNodeList().get(i);
          final VehicleNodeTrackingDto newVnt = tripEvent.getNewTrip().getNodeList().get(i);
          // For example, old nodes (A, seq 1) and (B, seq 2) against new nodes (A, seq 1) and (C,
          // seq 2) differ in nodeId at index 1, so the route counts as changed.
          if (!oldVnt.getId().equals(newVnt.getId())
              || !oldVnt.getNodeId().equals(newVnt.getNodeId())
              || !oldVnt.getStopSequence().equals(newVnt.getStopSequence())) {
            routeChanged = true;
          }
        }
      }
    }
    // When no difference is found, nothing is sent.
    if (routeChanged) {
      pushEventAsync(tripEvent);
    }
  }
}
