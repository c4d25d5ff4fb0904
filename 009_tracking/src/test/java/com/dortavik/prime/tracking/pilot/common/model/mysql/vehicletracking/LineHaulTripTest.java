/*
 * Checks the V3 trip status comparator on trips that differ only in their placement and placed
 * times.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class LineHaulTripTest {

  private static final DateTime T0 = new DateTime(2024, 3, 1, 10, 0);

  private static LineHaulTrip trip(long id, String vehicleNumber, DateTime placed) {
    LineHaulTrip trip = new LineHaulTrip();
    trip.setId(id);
    trip.setVehicleNumber(vehicleNumber);
    // Placement time grows with the id, one hour per id after T0, so trip 1 is due at T0 plus one
    // hour and trip 2 at T0 plus two hours.
    trip.setPlacementTimestamp(T0.plusHours((int) id));
    trip.setPlacedTimestamp(placed);
    return trip;
  }

  @Test
  public void statusOrderV3SortsPlannedTripsThatAreNotPlacedYet() {
    LineHaulTrip plannedA = trip(1L, "KA01AB1234", null);
    LineHaulTrip plannedB = trip(2L, "KA01AB5678", null);
    LineHaulTrip placed = trip(3L, "KA01AB9999", T0.plusHours(2));
    List<LineHaulTrip> trips = new ArrayList<>(Arrays.asList(plannedA, plannedB, placed));

    trips.sort(LineHaulTrip.getTripStatusComparator_V3());

    // The placed trip sorts first, then the two unplaced ones with A ahead of B.
    assertEquals(Arrays.asList(placed, plannedA, plannedB), trips);
  }
}
