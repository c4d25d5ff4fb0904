package com.dortavik.prime.tracking.vehicle.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Hubs kept or skipped on a trip's node list (plain unit test, no Spring).
 */
public class DynamicRouteServiceImplTest {

  @Test
  public void lastHubIsSkippedByTheLastHubCutoffNotTheFirstHubs() {
    ClientWarehouse c1 = warehouse(1L);
    ClientWarehouse c2 = warehouse(2L);
    ClientWarehouse c3 = warehouse(3L);
    Hub p1 = hub(10L);
    Hub p2 = hub(11L);
    // every node sits on one road, at this many km from the start
    Map<IPrimeNode, Long> km = new HashMap<>();
    km.put(c1, 0L);
    km.put(p1, 10L);
    km.put(c2, 20L);
    km.put(c3, 140L);
    km.put(p2, 150L);
    DynamicRouteServiceImpl routes = new DynamicRouteServiceImpl();
    onOneRoadWithHubSkipCutoffs(routes, km, Arrays.asList(c1, c2, c3), Arrays.asList(p1, p2));
    ReflectionTestUtils.setField(routes, "tripService", mock(LineHaulTripService.class));

    List<VehicleNodeTracking> nodes = routes.getVehicleNodeTrackingsV2(trip());

    // without the first hub the run is 150 km, over the first-hub 100 km, so that hub stays;
    // without the last hub the run from the first hub is 130 km, under the last-hub 200 km
    assertEquals(Arrays.asList(1L, 10L, 2L, 3L),
        nodes.stream().map(VehicleNodeTracking::getNodeId).collect(Collectors.toList()));
  }

  /**
   * Gives the route service (this one or the v2 one) the client route's warehouses (route id 5),
   * the actual route's pitstops (route id 6), hops whose length is the km apart on one road, and
   * hub skip cutoffs of 100 km for the first hub and 200 km for the last.
   */
  static void onOneRoadWithHubSkipCutoffs(Object routes, Map<IPrimeNode, Long> km,
      List<ClientWarehouse> warehouses, List<Hub> pitstops) {
    HopPolylineService hops = mock(HopPolylineService.class);
    when(hops.getHopPolylines(any(), eq(true))).thenAnswer(call -> {
      Collection<PrimeNodePair> pairs = call.getArgument(0);
      return pairs.stream().map(pair -> {
        HopPolyline hop = new HopPolyline();
        hop.setStartNode(pair.getLeft().getNodeType(), pair.getLeft().getNodeId());
        hop.setEndNode(pair.getRight().getNodeType(), pair.getRight().getNodeId());
        hop.setDistanceInMeters(Math.abs(km.get(pair.getLeft()) - km.get(pair.getRight())) * 1000);
        return hop;
      }).collect(Collectors.toList());
    });
    ClientRouteNodeService routeWarehouses = mock(ClientRouteNodeService.class);
    when(routeWarehouses.findClientWarehousesByClientRouteIdOrderBySequenceAsc(5L)).thenReturn(warehouses);
    RouteNodeService routePitstops = mock(RouteNodeService.class);
    when(routePitstops.findByRouteIdOrderBySequenceAsc(6L)).thenReturn(pitstops);
    PrimePropertyService properties = mock(PrimePropertyService.class);
    when(properties.getInteger(eq(PrimePropertyName.ROUTE_SEQUENCE_FIRST_HUB_SKIP_DISTANCE_KM),
        anyInt())).thenReturn(100);
    when(properties.getInteger(eq(PrimePropertyName.ROUTE_SEQUENCE_LAST_HUB_SKIP_DISTANCE_KM),
        anyInt())).thenReturn(200);
    ReflectionTestUtils.setField(routes, "hopPolylineService", hops);
    ReflectionTestUtils.setField(routes, "clientRouteNodeService", routeWarehouses);
    ReflectionTestUtils.setField(routes, "routeNodeService", routePitstops);
    ReflectionTestUtils.setField(routes, "primePropertyService", properties);
  }

  /** A trip on client route 5 and actual route 6. */
  static LineHaulTrip trip() {
    LineHaulTrip trip = new LineHaulTrip();
    trip.setId(1L);
    trip.setClientCode("ABC");
    trip.setClientRouteId(5L);
    trip.setActualRouteId(6L);
    return trip;
  }

  static ClientWarehouse warehouse(long id) {
    ClientWarehouse warehouse = new ClientWarehouse();
    warehouse.setId(id);
    return warehouse;
  }

  static Hub hub(long id) {
    Hub hub = new Hub();
    hub.setId(id);
    hub.setHubAvailable(true);
    return hub;
  }
}
