/*
 * Checks the item side of vehicle asset handovers. The item service builds one item per marked
 * entry, saves them in one saveAll, and reads disputes and statuses back from the active items.
 * The validator refuses an update whose item map is empty. The repository mock is placed by
 * reflection, and its saveAll returns its argument, so the items the service returns are the ones
 * it built.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItemV2;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverItemRepoV2;
import com.dortavik.prime.tracking.pilot.common.service.handover.impl.VehicleAssetHandoverItemServiceImplV2;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Item rules of a vehicle asset handover: each marked item is stored with its status and a
 * conflict flag set only for disputed items; no items, nothing stored; an update needs a handover
 * id and at least one item.
 */
public class HandoverItemRulesTest {

  private final VehicleAssetHandoverItemRepoV2 repository = mock(VehicleAssetHandoverItemRepoV2.class);
  private final VehicleAssetHandoverItemServiceImplV2 itemService =
      new VehicleAssetHandoverItemServiceImplV2();

  @Before
  public void setUp() {
    ReflectionTestUtils.setField(itemService, "handOverItemRepoV2", repository);
    // Echoing the argument lets the test inspect the built items without a database.
    when(repository.saveAll(anyList())).thenAnswer(call -> call.getArgument(0));
  }

  @Test
  public void itemsCarryStatusAndConflictFlags() {
    // A LinkedHashMap keeps JACK before SPARE_TYRE, so the items can be checked by index.
    Map<String, String> marked = new LinkedHashMap<>();
    marked.put("JACK", "PRESENT");
    marked.put("SPARE_TYRE", "MISSING");

    List<VehicleAssetHandoverItemV2> items =
        itemService.createAndSaveItemsList(7L, marked, Collections.singleton("SPARE_TYRE"));

    assertEquals(2, items.size());
    assertEquals(Long.valueOf(7L), items.get(0).getVehicleAssetHandoverId());
    assertEquals("PRESENT", items.get(0).getMarkedStatus());
    assertEquals(Boolean.FALSE, items.get(0).getIsConflict());
    assertEquals(Boolean.TRUE, items.get(1).getIsConflict());

    // The saved items are fed back as the active items of handover 7 for the two read methods.
    when(repository.findByVehicleAssetHandoverIdAndIsActiveIsTrue(7L)).thenReturn(items);
    assertEquals(Collections.singletonList("SPARE_TYRE"), itemService.getDisputeItemsList(7L));
    assertEquals("MISSING", itemService.getItemToMarkedStatusMap(7L).get("SPARE_TYRE"));
  }

  @Test
  public void noItemsStoresNothing() {
    // An empty map with a null dispute set gives an empty list and no saveAll call. A null dispute
    // set is accepted when there are no items.
    assertTrue(itemService.createAndSaveItemsList(7L, new HashMap<>(), null).isEmpty());
    verify(repository, never()).saveAll(anyList());
  }

  @Test(expected = IllegalArgumentException.class)
  public void updateWithoutItemsIsRejected() {
    UpdateHandoverDto update = new UpdateHandoverDto();
    update.setHandOverId(7L);
    update.setItems(new HashMap<>());
    // The validator is built with new and has no dependencies. The handover id is set, so the
    // empty item map alone triggers the rejection.
    new VehicleAssetHandOverValidatorServiceV2().validateUpdateHandOverDto(update);
  }
}
