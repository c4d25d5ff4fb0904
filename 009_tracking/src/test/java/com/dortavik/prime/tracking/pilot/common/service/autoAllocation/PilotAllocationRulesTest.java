/*
 * Checks three parts of PilotAllocationServiceImpl with no mocks. The first is how many pilots a
 * tracking still needs, and in which role. The second is whether a pilot may take the tracking.
 * The third is how moving a pilot rewrites the supply pool of home and away lists per node. Each
 * test builds a fresh tracking that leaves hub A at a fixed ETD and reaches hub B six to seven
 * hours later. Because the ETD is a fixed date, the time checks do not depend on the clock.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.RequiredPilotsDetail;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl.PilotAllocationServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Allocation rules: pilots a tracking still needs, who may ride it, and how a pilot moves in the
 * supply pool.
 */
public class PilotAllocationRulesTest {

  private final PilotAllocationServiceImpl service = new PilotAllocationServiceImpl();
  private final NodeDto hubA = new NodeDto(1L, NodeType.PITSTOP);
  private final NodeDto hubB = new NodeDto(2L, NodeType.PITSTOP);
  private final DateTime etd = new DateTime(2024, 3, 1, 10, 0);

  private CustomVehicleNodeTrackingDto tracking() {
    // The current stop is hub A, with times one hour before the ETD and at the ETD. Id 100 is the
    // key under which the pilots-on-tracking map is looked up.
    VehicleNodeTrackingDto current = new VehicleNodeTrackingDto(hubA, etd.minusHours(1), etd);
    current.setId(100L);
    // The next stop is hub B, at six and seven hours after the ETD, so the trip spans that window.
    VehicleNodeTrackingDto next = new VehicleNodeTrackingDto(hubB, etd.plusHours(6), etd.plusHours(7));
    CustomVehicleNodeTrackingDto tracking = new CustomVehicleNodeTrackingDto();
    tracking.setCurrentTrackingDto(current);
    tracking.setNextTrackingDto(next);
    return tracking;
  }

  @Test
  public void trackingNeedsWhatItsRouteAsksLessThePilotsOnIt() {
    CustomVehicleNodeTrackingDto tracking = tracking();
    // With no pilots on the tracking and the third argument false, one PRIMARY pilot is needed.
    RequiredPilotsDetail single = service.getRequiredPilotSpecifications(new HashMap<>(), tracking, false, new HashMap<>());
    assertEquals(Integer.valueOf(1), single.getNumPilotsRequired());
    assertEquals(PilotRole.PRIMARY, single.getRoleRequired());

    BasicPilotInfoDTO doubleDriver = new BasicPilotInfoDTO();
    doubleDriver.setId(7L);
    doubleDriver.setPilotRole(PilotRole.DOUBLE_DRIVER);
    Map<Long, List<BasicPilotInfoDTO>> onTracking = new HashMap<>();
    onTracking.put(100L, Collections.singletonList(doubleDriver));
    // With a double driver already on tracking 100 and the third argument true, one more driving
    // pilot is needed, in the DOUBLE_DRIVER role.
    RequiredPilotsDetail pair = service.getRequiredPilotSpecifications(onTracking, tracking, true, new HashMap<>());
    assertEquals(Integer.valueOf(1), pair.getNumPilotsRequired());
    assertEquals(Boolean.TRUE, pair.getIsDrivingPilotRequired());
    assertEquals(PilotRole.DOUBLE_DRIVER, pair.getRoleRequired());

    // The same pilot list with the third argument false leaves nothing to fill. That result is
    // reported as null, not as a count of zero.
    assertNull(service.getRequiredPilotSpecifications(onTracking, tracking, false, new HashMap<>()));
  }

  @Test
  public void pilotRidesOnlyWhenFreeByTheEtdAndNotOnLeave() {
    CustomVehicleNodeTrackingDto tracking = tracking();
    // Pilot 7 is allocated until two hours before the ETD, is waiting at a node and has no leaves,
    // so the pilot qualifies.
    PilotStateDTO pilot = new PilotStateDTO(7L, etd.minusHours(2), hubB, hubA, PilotState.WAITING_AT_NODE, null);
    assertTrue(service.checkForPilotEligibility(pilot, tracking.getCurrentTrackingDto(),
        tracking.getNextTrackingDto(), null, false, false, new HashMap<>()));

    // This leave starts three hours after the ETD, inside the trip that runs until hub B. The
    // pilot is refused even though the leave begins after departure.
    pilot.setLeaves(Collections.singletonList(PilotLeave.builder()
        .startTimestamp(etd.plusHours(3)).endTimestamp(etd.plusDays(1)).build()));
    assertFalse(service.checkForPilotEligibility(pilot, tracking.getCurrentTrackingDto(),
        tracking.getNextTrackingDto(), null, false, false, new HashMap<>()));

    pilot.setLeaves(null);
    // With the leave cleared, being busy until one minute past the ETD is enough to refuse the
    // pilot, so the pilot must be free by the ETD itself.
    pilot.setAllocatedTillTime(etd.plusMinutes(1));
    assertFalse(service.checkForPilotEligibility(pilot, tracking.getCurrentTrackingDto(),
        tracking.getNextTrackingDto(), null, false, false, new HashMap<>()));
  }

  @Test
  public void awayPilotMovesHomeInTheSupplyPool() {
    // Pilot 7 sits in hub A's away list under key hub B, so a lookup at A for B finds exactly one
    // pilot.
    PilotStateDTO pilot = new PilotStateDTO(7L, etd, hubB, hubA, PilotState.WAITING_AT_NODE, null);
    Map<NodeDto, List<PilotStateDTO>> away = new HashMap<>();
    away.put(hubB, new ArrayList<>(Collections.singletonList(pilot)));
    HomeAwayList atA = new HomeAwayList();
    atA.setAwayPilots(away);
    Map<NodeDto, HomeAwayList> pool = new HashMap<>();
    pool.put(hubA, atA);

    assertEquals(1, service.getPilotsFromSupplyPoolAtNodeForNode(pool, hubA, hubB).size());
    // Syncing the move from A to B rewrites the pool and the pilot object together.
    service.syncEntireSupplyPool(pilot, hubA, hubB, pool);

    assertTrue(service.getPilotsFromSupplyPoolAtNodeForNode(pool, hubA, hubB).isEmpty());
    // Before the sync the pool had no entry for hub B; afterwards one exists, holding the same
    // pilot object.
    assertEquals(Collections.singletonList(pilot), service.getPilotsFromSupplyPoolAtNodeForNode(pool, hubB, hubB));
    assertEquals(hubB, pilot.getAllocatedTillNode());
  }
}
