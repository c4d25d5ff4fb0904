/*
 * Declares item operations for a single handover. Every method except save takes the handover id,
 * and item data travels as a map from item name to marked status plus a set or list of disputed
 * names.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItemV2;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VehicleAssetHandoverItemServiceV2 {

    Map<String, String> getItemToMarkedStatusMap(Long handOverId);

    List<VehicleAssetHandoverItemV2> save(List<VehicleAssetHandoverItemV2> items);

    List<String> getDisputeItemsList(Long handOverId);

    List<VehicleAssetHandoverItemV2> getHandoverItems(Long handOverId);

    List<VehicleAssetHandoverItemV2> createAndSaveItemsList(Long handOverId, Map<String, String> itemsToMarkedStatusMap, Set<String> disputedItemList);
}
