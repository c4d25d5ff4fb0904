/*
 * Applies the pilot and vehicle predicates directly to hand-built map entries, with no Hazelcast
 * map behind them, checking one rule at a time. All cases share the fixed time T0 (10:00) and
 * pitstop 7. Helpers build a pilot entry with a given state and next-available time, and a vehicle
 * whose only trip has a given ETD, client code and count of assigned pilots.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsWithNatLessThanPredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsWithStatePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.VehicleAssignablePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.VehicleDryRunAssignablePredicate;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The Hazelcast predicates of the allocation pool caches, applied to single cache entries.
 */
public class AllocationPredicatesTest {

  private static final NodeDto PS = new NodeDto(7L, NodeType.PITSTOP);
  private static final DateTime T0 = new DateTime(2024, 3, 1, 10, 0);

  private static SimpleEntry<Long, PilotCacheObject> pilot(PilotState state, DateTime nat) {
    return new SimpleEntry<>(1L,
        PilotCacheObject.builder().pilotId(1L).pilotState(state).nextAvailableTimestamp(nat).build());
  }

  private static ExtendedTrackingDtoV2 tracking(DateTime etd, String clientCode, int assigned) {
    TrackingDto t = TrackingDto.builder().id(11L).nodeId(PS.getNodeId()).nodeType(PS.getNodeType())
        .etd(etd).clientCode(clientCode).build();
    // Only the fifth constructor argument varies, the count of pilots already assigned. The other
    // numbers are the same for every trip built here.
    return new ExtendedTrackingDtoV2(null, 0, 1, 1, assigned, 2, 0, t);
  }

  private static SimpleEntry<String, VehicleCacheObject> vehicle(ExtendedTrackingDtoV2 t) {
    return new SimpleEntry<>("KA01", VehicleCacheObject.builder().vehicleNumber("KA01")
        .orderedTrackingsV2(Arrays.asList(t)).build());
  }

  @Test
  public void pilotPredicatesMatchStateAndNextAvailableTime() {
    assertTrue(new PilotsWithStatePredicate(PilotState.WAITING_AT_NODE)
        .apply(pilot(PilotState.WAITING_AT_NODE, T0)));
    assertFalse(new PilotsWithStatePredicate(PilotState.WAITING_AT_NODE)
        .apply(pilot(PilotState.REST, T0)));
    // The next-available time must be strictly before T0. One minute earlier matches, while an
    // equal time and a null time both fail.
    assertTrue(new PilotsWithNatLessThanPredicate(T0).apply(pilot(PilotState.REST, T0.minusMinutes(1))));
    assertFalse(new PilotsWithNatLessThanPredicate(T0).apply(pilot(PilotState.REST, T0)));
    assertFalse(new PilotsWithNatLessThanPredicate(T0).apply(pilot(PilotState.REST, null)));
  }

  @Test
  public void vehicleAssignableNeedsOpenTripAtNodeInWindowNotExcludedClient() {
    // The window runs from 10:00 to 12:00 at pitstop 7, and client "MTRF" is excluded.
    VehicleAssignablePredicate p =
        new VehicleAssignablePredicate(T0, T0.plusHours(2), PS, "MTRF");
    // ETD 11:00 is inside the window, the client is ACME and no pilot is assigned, so the vehicle
    // is assignable.
    assertTrue(p.apply(vehicle(tracking(T0.plusHours(1), "ACME", 0))));
    // ETD 13:00 falls after the window closes.
    assertFalse(p.apply(vehicle(tracking(T0.plusHours(3), "ACME", 0))));
    // Lower-case "mtrf" is rejected too, so the excluded client is compared without regard to
    // case.
    assertFalse(p.apply(vehicle(tracking(T0.plusHours(1), "mtrf", 0))));
    // A trip that already has one assigned pilot is not open for assignment.
    assertFalse(p.apply(vehicle(tracking(T0.plusHours(1), "ACME", 1))));
    // The same open trip fails once the predicate asks for node 8 instead of pitstop 7.
    assertFalse(new VehicleAssignablePredicate(T0, T0.plusHours(2), new NodeDto(8L, NodeType.PITSTOP),
        "MTRF").apply(vehicle(tracking(T0.plusHours(1), "ACME", 0))));
  }

  @Test
  public void vehicleDryRunAssignableNeedsTripWithItsPilots() {
    // The dry-run predicate takes no client to exclude.
    VehicleDryRunAssignablePredicate p =
        new VehicleDryRunAssignablePredicate(T0, T0.plusHours(2), PS);
    // This predicate wants a trip that already has a pilot, and client MTRF passes because nothing
    // is excluded here.
    assertTrue(p.apply(vehicle(tracking(T0.plusHours(1), "MTRF", 1))));
    // With no pilot assigned the trip is rejected, the opposite of the plain predicate.
    assertFalse(p.apply(vehicle(tracking(T0.plusHours(1), "ACME", 0))));
    // An ETD one minute before the window opens is rejected.
    assertFalse(p.apply(vehicle(tracking(T0.minusMinutes(1), "ACME", 1))));
  }
}
