/*
 * Tests DynamicRouteServiceImpl_v2 built with new, with its collaborators set as Mockito mocks
 * through ReflectionTestUtils. One test checks that insertFuelNodes places a filling SOP's fuel
 * pump between a trip's stops and that stop sequences carry on from the first stop's value. The
 * other checks which hubs getVehicleNodeTrackingsV2 keeps, using the one-road fixture and helpers
 * from DynamicRouteServiceImplTest. Every distance the service sees comes from mocked
 * HopPolylineService answers, so its choices rest only on the hop lengths given here.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import static com.dortavik.prime.tracking.vehicle.common.service.impl.DynamicRouteServiceImplTest.hub;
import static com.dortavik.prime.tracking.vehicle.common.service.impl.DynamicRouteServiceImplTest.onOneRoadWithHubSkipCutoffs;
import static com.dortavik.prime.tracking.vehicle.common.service.impl.DynamicRouteServiceImplTest.trip;
import static com.dortavik.prime.tracking.vehicle.common.service.impl.DynamicRouteServiceImplTest.warehouse;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.NodeParamService;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DoubleDriverPairRepository;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Fuel pumps added to a trip's node list and hubs kept or skipped on it (plain unit test, no
 * Spring).
 */
public class DynamicRouteServiceImpl_v2Test {

  /**
   * Builds one directed hop. A pair of nodes used in both directions needs two hops, as the pump
   * test shows with the warehouse and pump pair: 1000 m from pump to warehouse but 10 m from
   * warehouse to pump.
   */
  private static HopPolyline hop(NodeType fromType, long fromId, NodeType toType, long toId,
      long meters) {
    HopPolyline hop = new HopPolyline();
    hop.setStartNode(fromType, fromId);
    hop.setEndNode(toType, toId);
    hop.setDistanceInMeters(meters);
    return hop;
  }

  /**
   * The trip's stops are numbered 5 and 6, not from 0 or 1. The expected 5, 6, 7 therefore shows
   * that the new and moved nodes take sequences following the first stop's value, not their list
   * positions.
   */
  @Test
  public void pumpEndingLastMovesBeforeTheLastStopOfATripNumberedFromFive() {
    FuelPump pump = FuelPump.builder().id(30L).responsiblePitstopId(10L).build();
    FuelPumpService fuelPumps = mock(FuelPumpService.class);
    // Any collection of ids gets this one pump, whose responsible pitstop 10 is the trip's first
    // node.
    when(fuelPumps.getAllFuelPumps(anyCollection())).thenReturn(Collections.singletonList(pump));
    HopPolylineService hops = mock(HopPolylineService.class);
    // the pump is nearest when entered from the warehouse, so it is first inserted last
    when(hops.getHopPolylines(any(), eq(true))).thenReturn(Arrays.asList(
        hop(NodeType.PITSTOP, 10, NodeType.FUEL_PUMP, 30, 1000),
        hop(NodeType.FUEL_PUMP, 30, NodeType.CLIENT_WAREHOUSE, 20, 1000),
        hop(NodeType.CLIENT_WAREHOUSE, 20, NodeType.FUEL_PUMP, 30, 10)));
    // Only the two services this path reads are injected, and every other field of the service
    // stays null.
    DynamicRouteServiceImpl_v2 routes = new DynamicRouteServiceImpl_v2();
    ReflectionTestUtils.setField(routes, "fuelPumpService", fuelPumps);
    ReflectionTestUtils.setField(routes, "hopPolylineService", hops);
    // Wrapped in an ArrayList so the list can grow if the service inserts into it in place.
    List<VehicleNodeTracking> trip = new ArrayList<>(Arrays.asList(
        VehicleNodeTracking.builder().journeyType(JourneyType.TRIP).journeyId(1L)
            .nodeType(NodeType.PITSTOP).nodeId(10L).stopSequence(5).build(),
        VehicleNodeTracking.builder().journeyType(JourneyType.TRIP).journeyId(1L)
            .nodeType(NodeType.CLIENT_WAREHOUSE).nodeId(20L).stopSequence(6).build()));
    // The SOP names pump 30 and sets no other field.
    VehicleFillingSop sop = new VehicleFillingSop();
    sop.setFuelPumpId(30L);

    List<VehicleNodeTracking> nodes = routes.insertFuelNodes(trip, Collections.singletonList(sop));

    // The pump ends up between the pitstop and the warehouse, before the last stop, even though
    // the 10 m hop makes the warehouse the nearest point to enter it from.
    assertEquals(Arrays.asList(NodeType.PITSTOP, NodeType.FUEL_PUMP, NodeType.CLIENT_WAREHOUSE),
        nodes.stream().map(VehicleNodeTracking::getNodeType).collect(Collectors.toList()));
    assertEquals(Arrays.asList(5, 6, 7),
        nodes.stream().map(VehicleNodeTracking::getStopSequence).collect(Collectors.toList()));
  }

  /**
   * Same cutoffs as the base test, but both hubs now lie between warehouses: p1 follows c2, and p2
   * sits just before c3.
   */
  @Test
  public void lastHubIsSkippedByTheLastHubCutoffNotTheFirstHubs() {
    ClientWarehouse c1 = warehouse(1L);
    ClientWarehouse c2 = warehouse(2L);
    ClientWarehouse c3 = warehouse(3L);
    Hub p1 = hub(10L);
    Hub p2 = hub(11L);
    // every node sits on one road, at this many km from the start
    Map<IPrimeNode, Long> km = new HashMap<>();
    // On this road c1 is at 0 km, c2 at 20, p1 at 30, p2 at 150 and c3 at 160. Each hop is the
    // difference in km times 1000 m, so the hop from p1 to c3 is 130000 m.
    km.put(c1, 0L);
    km.put(c2, 20L);
    km.put(p1, 30L);
    km.put(p2, 150L);
    km.put(c3, 160L);
    DynamicRouteServiceImpl_v2 routes = new DynamicRouteServiceImpl_v2();
    // The fixture answers only client route 5 and actual route 6. trip() uses exactly those ids,
    // and any other id gets Mockito's empty list.
    onOneRoadWithHubSkipCutoffs(routes, km, Arrays.asList(c1, c2, c3), Arrays.asList(p1, p2));
    NodeParamService params = mock(NodeParamService.class);
    // Each node parameter lookup returns the default passed as its third argument, so no
    // node-level override changes a cutoff.
    when(params.getLong(any(), any(), anyLong())).thenAnswer(call -> call.getArgument(2));
    ReflectionTestUtils.setField(routes, "nodeParamService", params);
    // An unstubbed mock, so every query on it returns Mockito's default of an empty collection or
    // null.
    ReflectionTestUtils.setField(routes, "ddRepo", mock(DoubleDriverPairRepository.class));

    List<VehicleNodeTracking> nodes = routes.getVehicleNodeTrackingsV2(trip());

    // without the first hub the run to the second hub is 150 km, over the first-hub 100 km, so
    // that hub stays; without the last hub the run from the first hub is 130 km, under the
    // last-hub 200 km
    assertEquals(Arrays.asList(1L, 2L, 10L, 3L),
        nodes.stream().map(VehicleNodeTracking::getNodeId).collect(Collectors.toList()));
  }
}
