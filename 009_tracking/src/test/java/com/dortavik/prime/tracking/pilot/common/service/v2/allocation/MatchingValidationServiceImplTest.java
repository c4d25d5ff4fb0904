/*
 * Feeds hand-built matchings to the validation service and turns the outcome into a string, either
 * "OK" or the exception's message. Each trip has a vnt id, ETD, priority and one required pilot,
 * and each pilot's next-available time equals its initial one. The allowed map lists the trips
 * each pilot may take. Both tests show that a rule fails only when the swap it implies is allowed.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.exception.MatchingValidationException;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl.MatchingValidationServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The FIFO and priority rules a matching must keep.
 */
public class MatchingValidationServiceImplTest {

  private static final DateTime T0 = new DateTime(2024, 3, 1, 10, 0);
  private final MatchingValidationServiceImpl service = new MatchingValidationServiceImpl();

  /**
   * The ETA is set equal to the ETD, and every trip asks for one pilot.
   */
  private static TrackingDetail trip(long vntId, DateTime etd, int priority) {
    return TrackingDetail.builder().vntId(vntId).etd(etd).eta(etd).priority(priority)
        .requiredPilotCount(1).build();
  }

  private static PilotDetail pilot(long id, DateTime nat) {
    return PilotDetail.builder().id(id).nat(nat).initialNAT(nat).build();
  }

  /**
   * Every listed pilot may take either trip 100 or trip 200.
   */
  private static Map<Long, Set<Long>> allowEverywhere(long... pilotIds) {
    Map<Long, Set<Long>> allowed = new HashMap<>();
    for (long id : pilotIds) {
      allowed.put(id, new HashSet<>(Arrays.asList(100L, 200L)));
    }
    return allowed;
  }

  /**
   * The tests compare the returned text: "OK" when validation passes, otherwise the message of the
   * MatchingValidationException.
   */
  private String validate(Map<TrackingDetail, List<PilotDetail>> matching, Map<Long, Set<Long>> allowed) {
    try {
      service.validateMatching(MatchingResponse.builder().trackingDetailToPilotDetailsMap(matching)
          .build(), allowed);
      return "OK";
    } catch (MatchingValidationException e) {
      return e.getMessage();
    }
  }

  @Test
  public void earlierPilotOnLaterTripFailsFifoOnlyWhenSwapIsAllowed() {
    // A LinkedHashMap keeps the trips in insertion order.
    Map<TrackingDetail, List<PilotDetail>> matching = new LinkedHashMap<>();
    matching.put(trip(100L, T0, 1), new ArrayList<>(Arrays.asList(pilot(1L, T0.plusHours(1)))));
    matching.put(trip(200L, T0.plusHours(2), 1), new ArrayList<>(Arrays.asList(pilot(2L, T0))));
    // Pilot 2, free at 10:00, rides the 12:00 trip, while pilot 1, free at 11:00, rides the 10:00
    // trip. The earlier-free pilot is on the later trip.
    assertEquals("FIFO FAIL", validate(matching, allowEverywhere(1L, 2L)));

    Map<Long, Set<Long>> noSwap = allowEverywhere(1L, 2L);
    // Once pilot 2 may take only trip 200, the two pilots cannot swap and the same matching
    // passes.
    noSwap.put(2L, new HashSet<>(Arrays.asList(200L)));
    assertEquals("OK", validate(matching, noSwap));
  }

  @Test
  public void heldUpTripFailsPriorityOnlyWhenALaterTripsPilotWouldStartItEarlier() {
    // Trip 100 (ETD 10:00) waits for its latest pilot (12:00); trip 200 (ETD 11:00, same priority)
    // has a pilot free at 10:30 who may take trip 100 in place of the 12:00 pilot.
    Map<TrackingDetail, List<PilotDetail>> matching = new LinkedHashMap<>();
    matching.put(trip(100L, T0, 1), new ArrayList<>(Arrays.asList(pilot(1L, T0.minusHours(1)),
        pilot(4L, T0.minusMinutes(30)), pilot(2L, T0.plusHours(2)))));
    PilotDetail later = pilot(3L, T0.plusMinutes(30));
    matching.put(trip(200L, T0.plusHours(1), 1), new ArrayList<>(Arrays.asList(later)));
    // Only pilot 3, who rides trip 200, is also allowed on trip 100. Every other pilot is allowed
    // on trip 100 alone.
    Map<Long, Set<Long>> allowed = new HashMap<>();
    allowed.put(1L, new HashSet<>(Arrays.asList(100L)));
    allowed.put(4L, new HashSet<>(Arrays.asList(100L)));
    allowed.put(2L, new HashSet<>(Arrays.asList(100L)));
    allowed.put(3L, new HashSet<>(Arrays.asList(100L, 200L)));
    assertEquals("PRIORITY FAIL", validate(matching, allowed));

    // Free only at 13:00, that pilot would not start trip 100 before 12:00.
    later.setNat(T0.plusHours(3));
    assertEquals("OK", validate(matching, allowed));
  }
}
