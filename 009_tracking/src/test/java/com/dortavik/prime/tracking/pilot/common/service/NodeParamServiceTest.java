/*
 * Runs the node-parameter refresh with mocked hub and warehouse services and checks that execute
 * returns "Done" in two cases. In one there is a single available hub; in the other, one active
 * warehouse has only an unavailable hub.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeParamRepository;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The NODE_PARAM_REFRESH task over the hubs and warehouses it reads: it ends, whatever hubs are
 * available.
 */
public class NodeParamServiceTest {

  private final HubService hubService = mock(HubService.class);
  private final ClientWarehouseService cwhService = mock(ClientWarehouseService.class);
  private final NodeParamService nodeParamService = new NodeParamService();

  @Before
  public void setUp() {
    // The service is built without Spring, so all four fields are set by reflection; the
    // repository and the user service are bare mocks that answer with defaults.
    ReflectionTestUtils.setField(nodeParamService, "nodeParamRepo", mock(NodeParamRepository.class));
    ReflectionTestUtils.setField(nodeParamService, "hubService", hubService);
    ReflectionTestUtils.setField(nodeParamService, "cwhService", cwhService);
    ReflectionTestUtils.setField(nodeParamService, "userService", mock(UserService.class));
  }

  /**
   * The timeout turns a refresh that never ends with one hub into a failure after ten seconds,
   * instead of a hung build.
   */
  @Test(timeout = 10_000)
  public void refreshEndsWithASingleAvailableHub() {
    // Warehouses are not stubbed here, so the mocked warehouse service returns an empty list.
    when(hubService.getAllHubs()).thenReturn(Collections.singletonList(hub(true)));

    assertEquals("Done", nodeParamService.execute());
  }

  @Test
  public void refreshEndsWhenNoHubIsAvailableForTheWarehouses() {
    ClientWarehouse cwh = new ClientWarehouse();
    cwh.setId(11L);
    cwh.setLatitude(28.6);
    cwh.setLongitude(77.3);
    // The only hub is marked unavailable, so the warehouse has no available hub near its
    // coordinates.
    when(hubService.getAllHubs()).thenReturn(Collections.singletonList(hub(false)));
    when(cwhService.getAllClientWarehousesActive()).thenReturn(Collections.singletonList(cwh));

    assertEquals("Done", nodeParamService.execute());
  }

  /**
   * An active hub with a fixed id, code and coordinates; only its availability differs between the
   * tests.
   */
  private static Hub hub(boolean available) {
    Hub hub = new Hub();
    hub.setId(1L);
    hub.setCode("DEL");
    hub.setLatitude(28.5);
    hub.setLongitude(77.2);
    hub.setIsActive(true);
    hub.setHubAvailable(available);
    return hub;
  }
}
