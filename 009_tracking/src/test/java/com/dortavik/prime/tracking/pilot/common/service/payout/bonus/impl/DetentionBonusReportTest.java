/*
 * Checks that adding client warehouse details to detention bonus rows keeps every row. A row whose
 * tracking id has a plan gets the client code of that plan's warehouse. A row without a plan stays
 * in the list with a null client code. Plans link tracking ids to warehouse node ids, and the
 * warehouse service maps those ids to warehouses.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Client warehouse details added to detention bonus rows for the bonus report. */
public class DetentionBonusReportTest {

  /**
   * Builds a LOADING bonus row identified only by its tracking id, with every other field at its
   * default.
   */
  private static PilotBonusDTO loadingBonusAt(long vntId) {
    PilotBonusDTO bonus = new PilotBonusDTO();
    bonus.setDetentionType(DetentionType.LOADING);
    bonus.setVehicleNodeTrackingId(vntId);
    return bonus;
  }

  @Test
  public void aBonusWhoseTrackingHasNoPlanIsListedWithoutWarehouseDetails() {
    DetentionBonusReportServiceImpl service = new DetentionBonusReportServiceImpl();
    service.activityPlanService = mock(ActivityPlanService.class);
    service.clientWarehouseService = mock(ClientWarehouseService.class);
    PilotActivityPlan plan = new PilotActivityPlan();
    plan.setVehicleNodeTrackingId(21L);
    plan.setNodeId(301L);
    // Only tracking 21 has a plan, and it points at node 301.
    when(service.activityPlanService.getActivityPlansForTrackingIdIn(any()))
        .thenReturn(Collections.singletonList(plan));
    ClientWarehouse cwh = new ClientWarehouse();
    cwh.setId(301L);
    cwh.setClientCode("ACME");
    // The map holds only id 301, the plan's node id, so a lookup for any other id finds nothing.
    when(service.clientWarehouseService.getCwhMapByIds(any()))
        .thenReturn(Collections.singletonMap(301L, cwh));

    List<PilotBonusDTO> rows = service.populateDetentionBonusFieldsForReport(
        Arrays.asList(loadingBonusAt(21L), loadingBonusAt(22L)));

    // Both input rows come back, and the index checks below assume they keep their input order.
    assertEquals(2, rows.size());
    assertEquals("ACME", rows.get(0).getClientCode());
    // Tracking 22 has no plan, so no warehouse is found and its client code stays null.
    assertNull(rows.get(1).getClientCode());
  }
}
