/*
 * Tests matching of pilots to trips at pitstop 7, with the pilot and vehicle pool caches mocked
 * and the real validation service in place. setUp makes every cached property return its default
 * value. It also stubs two trips leaving the pitstop with onward legs to nodes 8 and 9, and three
 * pilots with different homes and states. The tests cover the full match response, the matches
 * that are assignable now, and dry runs in which waiting pilots ride home on trips that already
 * have a crew.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl.MatchingServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl.MatchingValidationServiceImpl;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Matching at a pitstop: a pilot away from home only takes a trip towards home, a pilot whose home
 * is the pitstop takes any trip, others take none.
 */
public class MatchingServiceImplTest {

  /**
   * All three nodes are typed PITSTOP. HUB_A and HUB_B differ from PS only by node id and serve as
   * pilot homes.
   */
  private static final NodeDto PS = new NodeDto(7L, NodeType.PITSTOP);
  private static final NodeDto HUB_A = new NodeDto(8L, NodeType.PITSTOP);
  private static final NodeDto HUB_B = new NodeDto(9L, NodeType.PITSTOP);
  private static final DateTime T0 = new DateTime(2024, 3, 1, 10, 0);

  private final PilotPoolCacheService pilots = mock(PilotPoolCacheService.class);
  private final VehiclePoolCacheService vehicles = mock(VehiclePoolCacheService.class);
  private final MatchingServiceImpl service = new MatchingServiceImpl();

  /**
   * The ETA is twenty minutes before the ETD, and the vehicle number "KA" plus the id gives each
   * trip its own vehicle.
   */
  private static ExtendedTrackingDtoV2 tracking(long id, NodeDto node, DateTime etd) {
    TrackingDto t = TrackingDto.builder().id(id).nodeId(node.getNodeId()).nodeType(node.getNodeType())
        .vehicleNumber("KA" + id).etd(etd).eta(etd.minusMinutes(20)).build();
    // No pilot is assigned to a trip built here unless a test sets one afterwards.
    return new ExtendedTrackingDtoV2(null, 0, 1, 1, 0, 2, 0, t);
  }

  /**
   * Every pilot currently sits at, and is allocated to, pitstop 7. They differ only by home, state
   * and next-available time.
   */
  private static PilotCacheObject pilot(long id, NodeDto home, PilotState state, DateTime nat) {
    return PilotCacheObject.builder().pilotId(id).homeNode(home).currentNodeDto(PS)
        .allocationNodeDto(PS).pilotState(state).nextAvailableTimestamp(nat).build();
  }

  @Before
  public void setUp() {
    CacheablePrimePropertyService properties = mock(CacheablePrimePropertyService.class);
    // The answer returns argument index 3, the default the caller passes in, so every property
    // reads as its default.
    when(properties.getValue(any(PrimePropertyName.class), anyString(), any(JavaType.class), any()))
        .thenAnswer(invocation -> invocation.getArgument(3));
    AllocationEnums.CacheablePrimePropertyServiceInjector injector =
        new AllocationEnums.CacheablePrimePropertyServiceInjector();
    ReflectionTestUtils.setField(injector, "cacheablePrimePropertyService", properties);
    // postConstruct runs after the mock is placed in the injector, so AllocationEnums reads
    // properties through it.
    injector.postConstruct();

    ReflectionTestUtils.setField(service, "pilotPoolCacheService", pilots);
    ReflectionTestUtils.setField(service, "vehiclePoolCacheService", vehicles);
    // The real validation service is used, so each matching must pass its FIFO and priority
    // checks.
    ReflectionTestUtils.setField(service, "matchingValidationService",
        new MatchingValidationServiceImpl());

    // Trip 100 leaves at 10:00 with a next leg to node 8 at 15:00. Trip 200 leaves at 11:00 with a
    // next leg to node 9 at 16:00.
    ExtendedTrackingDtoV2 toHubA = tracking(100L, PS, T0);
    ExtendedTrackingDtoV2 toHubB = tracking(200L, PS, T0.plusHours(1));
    // The null fourth argument separates this stub from the dry-run query, which passes a
    // destination home instead.
    when(vehicles.getAssignableTrackingDto(any(), any(), eq(PS), isNull())).thenReturn(Arrays.asList(
        new Pair<>(toHubA, Collections.singletonList(tracking(101L, HUB_A, T0.plusHours(5)))),
        new Pair<>(toHubB, Collections.singletonList(tracking(201L, HUB_B, T0.plusHours(6))))));
    // Pilot 1 lives at node 8 and has been waiting since 09:00. Pilot 2 lives at the pitstop and
    // has been resting since 09:30. Pilot 3 lives at node 10, which no trip reaches, and has been
    // waiting since 08:00.
    when(pilots.getPilotsAvailableForNodeBefore(eq(PS), any())).thenReturn(Arrays.asList(
        pilot(1L, HUB_A, PilotState.WAITING_AT_NODE, T0.minusHours(1)),
        pilot(2L, PS, PilotState.REST, T0.minusMinutes(30)),
        pilot(3L, new NodeDto(10L, NodeType.PITSTOP), PilotState.WAITING_AT_NODE, T0.minusHours(2))));
  }

  /**
   * Collects the ids of the pilots the response matches to the trip with the given vnt id.
   */
  private static List<Long> pilotIds(MatchingResponse response, long vntId) {
    return response.getTrackingDetailToPilotDetailsMap().entrySet().stream()
        .filter(e -> e.getKey().getVntId() == vntId)
        .flatMap(e -> e.getValue().stream()).map(PilotDetail::getId).collect(Collectors.toList());
  }

  @Test
  public void pilotsGoHomeOrStartFromHome() {
    // The window runs from 09:30 to 14:00.
    MatchingResponse response = service.match(PS, T0.minusMinutes(30), T0.plusHours(4));
    // Pilot 1 is matched to trip 100, the trip whose next leg reaches its home, node 8.
    assertEquals(Arrays.asList(1L), pilotIds(response, 100L));
    // Pilot 2 lives at the pitstop and may take any trip, so it gets the remaining trip, 200.
    assertEquals(Arrays.asList(2L), pilotIds(response, 200L));
    // No trip leads to node 10, so pilot 3 is left among the unassigned pilots.
    assertEquals(Arrays.asList(3L), response.getUnassignedPilotDetails().stream()
        .map(PilotDetail::getId).collect(Collectors.toList()));
    assertEquals(200L, service.getAssignableTrackingFromResponse(response, 2L).get().getVntId()
        .longValue());
    assertFalse(service.getAssignableTrackingFromResponse(response, 3L).isPresent());

    // The relations list also records pairs that were not matched. Pilot 1 with trip 200 is not
    // allowed, because that trip does not head to node 8.
    PilotTripRelation p1OnB = response.getPilotTripRelations().stream()
        .filter(r -> r.getPilotId() == 1L && r.getVntId() == 200L).findFirst().get();
    assertFalse(p1OnB.getAllowed());
    assertTrue(response.getPilotTripRelations().stream()
        .anyMatch(r -> r.getPilotId() == 1L && r.getVntId() == 100L && r.getRecommended()));
  }

  @Test
  public void onlyPilotsWhoseStateAllowsItAreAssignedNow() {
    // Pilot 2 is at rest at home: matched, but not assignable until the duty is accepted.
    List<Pair<TrackingDetail, PilotDetail>> assignable = service.getAssignablePilotTrackingList(PS,
        T0.minusMinutes(30), T0.plusHours(4), T0.minusMinutes(30));
    assertEquals(1, assignable.size());
    assertEquals(100L, assignable.get(0).getKey().getVntId().longValue());
    assertEquals(1L, assignable.get(0).getValue().getId().longValue());
    // The pilot left unmatched gets a null vnt id rather than an exception.
    assertNull(service.getAssignableVntId(3L, PS, T0.minusMinutes(30), T0.plusHours(4)));
  }

  @Test
  public void idlePilotsAwayFromHomeRideCrewedTripsHomeWhileSeatsLast() {
    // Pilots 1, 4 and 5 live at node 8 and have waited since 09:00, 09:30 and 09:45. Pilot 3 lives
    // at node 10.
    List<PilotCacheObject> waiting = Arrays.asList(
        pilot(1L, HUB_A, PilotState.WAITING_AT_NODE, T0.minusHours(1)),
        pilot(3L, new NodeDto(10L, NodeType.PITSTOP), PilotState.WAITING_AT_NODE, T0.minusHours(2)),
        pilot(4L, HUB_A, PilotState.WAITING_AT_NODE, T0.minusMinutes(30)),
        pilot(5L, HUB_A, PilotState.WAITING_AT_NODE, T0.minusMinutes(15)));
    when(pilots.getPilotsAvailableForNodeBefore(eq(PS), any())).thenReturn(waiting);
    // Both pool queries return the same waiting list, so normal matching and dry runs see the same
    // pilots.
    when(pilots.getPilotsAtNodeWithState(PS, PilotState.WAITING_AT_NODE)).thenReturn(waiting);
    ExtendedTrackingDtoV2 crewed = tracking(300L, PS, T0.plusHours(2));
    // Trip 300 leaves at 12:00 with one pilot already aboard, and its next leg reaches node 8.
    crewed.setPilotAssigned(1);
    when(vehicles.getDryRunAssignableTrackingDto(any(), any(), eq(PS), eq(HUB_A))).thenReturn(
        Collections.singletonList(new Pair<>(crewed, Collections.singletonList(
            tracking(301L, HUB_A, T0.plusHours(6))))));

    // Pilot 1 takes trip 100 home; pilot 3 lives elsewhere; one seat is left on trip 300.
    Map<Long, Optional<TrackingDetail>> dryRuns =
        service.dryRunMatch(PS, HUB_A, T0);
    // Comparing against an ArrayList of the key set checks order too, so the result keeps pilot 4
    // before pilot 5.
    assertEquals(Arrays.asList(4L, 5L), new ArrayList<>(dryRuns.keySet()));
    assertEquals(300L, dryRuns.get(4L).get().getVntId().longValue());
    // Pilot 5 still appears as a key, holding an empty Optional rather than being left out.
    assertFalse(dryRuns.get(5L).isPresent());
  }

  @Test
  public void crewedTripWithNoDryRunPilotsYetOffersItsFreeSeats() {
    List<PilotCacheObject> waiting = Arrays.asList(
        pilot(4L, HUB_A, PilotState.WAITING_AT_NODE, T0.minusMinutes(30)));
    when(pilots.getPilotsAvailableForNodeBefore(eq(PS), any())).thenReturn(waiting);
    when(pilots.getPilotsAtNodeWithState(PS, PilotState.WAITING_AT_NODE)).thenReturn(waiting);
    // No trip is open for normal matching, so pilot 4 can only be placed by a dry run.
    when(vehicles.getAssignableTrackingDto(any(), any(), eq(PS), isNull()))
        .thenReturn(Collections.emptyList());
    ExtendedTrackingDtoV2 crewed = tracking(300L, PS, T0.plusHours(2));
    crewed.setPilotAssigned(1);
    // A null dry-run count must be read as no dry-run pilots taken; it must not make the match
    // fail.
    crewed.setDryRunsAssigned(null);
    when(vehicles.getDryRunAssignableTrackingDto(any(), any(), eq(PS), eq(HUB_A))).thenReturn(
        Collections.singletonList(new Pair<>(crewed, Collections.singletonList(
            tracking(301L, HUB_A, T0.plusHours(6))))));

    // Two seats, one for the trip's own pilot: one is free for pilot 4.
    Map<Long, Optional<TrackingDetail>> dryRuns = service.dryRunMatch(PS, HUB_A, T0);
    assertEquals(300L, dryRuns.get(4L).get().getVntId().longValue());
  }
}
