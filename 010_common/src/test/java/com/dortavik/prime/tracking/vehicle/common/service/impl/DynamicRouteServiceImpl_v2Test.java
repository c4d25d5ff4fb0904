package com.dortavik.prime.tracking.vehicle.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Fuel pumps added to a trip's node list (plain unit test, no Spring).
 */
public class DynamicRouteServiceImpl_v2Test {

  private static HopPolyline hop(NodeType fromType, long fromId, NodeType toType, long toId,
      long meters) {
    HopPolyline hop = new HopPolyline();
    hop.setStartNode(fromType, fromId);
    hop.setEndNode(toType, toId);
    hop.setDistanceInMeters(meters);
    return hop;
  }

  @Test
  public void pumpEndingLastMovesBeforeTheLastStopOfATripNumberedFromFive() {
    FuelPump pump = FuelPump.builder().id(30L).responsiblePitstopId(10L).build();
    FuelPumpService fuelPumps = mock(FuelPumpService.class);
    when(fuelPumps.getAllFuelPumps(anyCollection())).thenReturn(Collections.singletonList(pump));
    HopPolylineService hops = mock(HopPolylineService.class);
    // the pump is nearest when entered from the warehouse, so it is first inserted last
    when(hops.getHopPolylines(any(), eq(true))).thenReturn(Arrays.asList(
        hop(NodeType.PITSTOP, 10, NodeType.FUEL_PUMP, 30, 1000),
        hop(NodeType.FUEL_PUMP, 30, NodeType.CLIENT_WAREHOUSE, 20, 1000),
        hop(NodeType.CLIENT_WAREHOUSE, 20, NodeType.FUEL_PUMP, 30, 10)));
    DynamicRouteServiceImpl_v2 routes = new DynamicRouteServiceImpl_v2();
    ReflectionTestUtils.setField(routes, "fuelPumpService", fuelPumps);
    ReflectionTestUtils.setField(routes, "hopPolylineService", hops);
    List<VehicleNodeTracking> trip = new ArrayList<>(Arrays.asList(
        VehicleNodeTracking.builder().journeyType(JourneyType.TRIP).journeyId(1L)
            .nodeType(NodeType.PITSTOP).nodeId(10L).stopSequence(5).build(),
        VehicleNodeTracking.builder().journeyType(JourneyType.TRIP).journeyId(1L)
            .nodeType(NodeType.CLIENT_WAREHOUSE).nodeId(20L).stopSequence(6).build()));
    VehicleFillingSop sop = new VehicleFillingSop();
    sop.setFuelPumpId(30L);

    List<VehicleNodeTracking> nodes = routes.insertFuelNodes(trip, Collections.singletonList(sop));

    assertEquals(Arrays.asList(NodeType.PITSTOP, NodeType.FUEL_PUMP, NodeType.CLIENT_WAREHOUSE),
        nodes.stream().map(VehicleNodeTracking::getNodeType).collect(Collectors.toList()));
    assertEquals(Arrays.asList(5, 6, 7),
        nodes.stream().map(VehicleNodeTracking::getStopSequence).collect(Collectors.toList()));
  }
}
