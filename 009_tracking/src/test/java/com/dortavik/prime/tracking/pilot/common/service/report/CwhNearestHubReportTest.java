/*
 * Checks that the nearest hub report pairs a warehouse with the closest active hub while keeping
 * its own hub id as the responsible hub. The hub and warehouse services are mocks that supply two
 * hubs and one warehouse. Worked distance: the warehouse at (28.46, 77.03) is about 0.15 and 0.18
 * degrees from DEL at (28.61, 77.21). It is about 9.4 and 4.2 degrees from BOM at (19.08, 72.88),
 * so DEL, id 1, is nearest.
 */
package com.dortavik.prime.tracking.pilot.common.service.report;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.dto.report.GenericReportRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.responseDto.CwhNearestHubDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.service.report.reports.impl.CwhNearestHubReportServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The nearest hub report gives each warehouse the hub closest to it, next to its own hub.
 */
public class CwhNearestHubReportTest {

  /**
   * Sets only id, code and coordinates; all other hub fields keep their defaults.
   */
  private static Hub hub(long id, String code, double lat, double lng) {
    Hub hub = new Hub();
    hub.setId(id);
    hub.setCode(code);
    hub.setLatitude(lat);
    hub.setLongitude(lng);
    return hub;
  }

  @Test
  public void warehouseGetsTheClosestHub() {
    HubService hubService = mock(HubService.class);
    ClientWarehouseService cwhService = mock(ClientWarehouseService.class);
    // Delhi and Mumbai hubs; a warehouse in Gurgaon.
    when(hubService.getAllActiveRealHubs()).thenReturn(Arrays.asList(
        hub(1L, "DEL", 28.61, 77.21), hub(2L, "BOM", 19.08, 72.88)));
    // The hub map is empty, yet the report still yields the row the assertions check.
    when(hubService.getHubMapByHubId()).thenReturn(new HashMap<>());
    ClientWarehouse cwh = new ClientWarehouse();
    cwh.setId(10L);
    cwh.setCode("GGN-WH");
    cwh.setLatitude(28.46);
    cwh.setLongitude(77.03);
    // The warehouse's own hub is BOM, the farther one, so the nearest and responsible hub ids
    // differ and are shown to come from separate values.
    cwh.setHubId(2L);
    when(cwhService.getAllClientWarehousesActive()).thenReturn(Collections.singletonList(cwh));

    CwhNearestHubReportServiceImpl service = new CwhNearestHubReportServiceImpl();
    ReflectionTestUtils.setField(service, "hubService", hubService);
    ReflectionTestUtils.setField(service, "clientWarehouseService", cwhService);

    // An empty request object.
    List<CwhNearestHubDto> rows = service.getNearestHubReportForClientWareHouse(new GenericReportRequestDto());
    assertEquals(1, rows.size());
    assertEquals(Long.valueOf(1L), rows.get(0).getNearestHubId());
    assertEquals("DEL", rows.get(0).getNearestHubCode());
    assertEquals(Long.valueOf(2L), rows.get(0).getResponsibleHubId());
  }
}
