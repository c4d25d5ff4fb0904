/*
 * Checks that a placement-time change event on trip 1 leaves that trip's approved, active
 * fuel-filling request active. VehicleRequestServiceImpl is built with new, and its
 * package-visible fields are assigned mocks directly. Only two calls are stubbed: the repository
 * query for approved active fuel requests of the trip, and the trip lookup. Any other call on the
 * mocks returns Mockito's defaults, so nothing the service saves is stored or read back.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleRequest;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRequestRepository;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripTrackService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleFillingSopService;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * Vehicle requests updated on trip change events (plain unit test, no Spring).
 */
public class VehicleRequestServiceImplTest {

  @Test
  public void placementTimeChangeKeepsTheTripsApprovedFuelRequest() {
    LineHaulTrip trip = new LineHaulTrip();
    trip.setId(1L);
    trip.setVehicleNumber("KA01AB1234");
    trip.setVehicleType(VehicleType.TYPE_22.name());
    trip.setActualRouteId(6L);
    trip.setIsActive(true);
    // The request's journey id, journey type, request type and status match every argument of the
    // stubbed query below, so the service gets this instance when it asks for the trip's approved
    // fuel requests.
    VehicleRequest fuelRequest = VehicleRequest.builder().journeyId(1L)
        .journeyType(JourneyType.TRIP).vehicleRequestType(VehicleRequestType.FUEL_FILLING)
        .vehicleRequestStatus(VehicleRequestStatus.APPROVED).build();
    // isActive is set after build, so the builder's default doesn't decide the starting state.
    fuelRequest.setIsActive(true);
    VehicleRequestRepository requests = mock(VehicleRequestRepository.class);
    when(requests
        .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            1L, JourneyType.TRIP, VehicleRequestType.FUEL_FILLING, VehicleRequestStatus.APPROVED))
        .thenReturn(new ArrayList<>(Collections.singletonList(fuelRequest)));
    LineHaulTripService trips = mock(LineHaulTripService.class);
    when(trips.getLineHaulTrip(1L)).thenReturn(trip);
    // The four fields are assigned directly instead of injected, which requires them to be visible
    // from this package.
    VehicleRequestServiceImpl service = new VehicleRequestServiceImpl();
    service.vehicleRequestRepository = requests;
    service.lineHaulTripService = trips;
    service.vehicleFillingSopService = mock(VehicleFillingSopService.class);
    service.lineHaulTripTrackService = mock(LineHaulTripTrackService.class);

    service.updateVehicleRequestOnLineHaulTripChangeEvent(1L, JourneyType.TRIP,
        PrimeEventType.TRIP_EVENT_PLACEMENT_TIME_CHANGE);

    // Reads the same object the mock handed out, so a deactivation done on that instance shows
    // here even though the repository mock persists nothing.
    assertTrue(fuelRequest.getIsActive());
  }
}
