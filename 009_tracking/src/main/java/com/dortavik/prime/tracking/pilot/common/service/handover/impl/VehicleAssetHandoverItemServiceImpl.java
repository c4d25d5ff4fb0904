/*
 * Reads and writes the per-item rows of a vehicle asset handover through one repository. Reads go
 * through getHandoverItems, which returns only active rows, newest first; the status map and the
 * disputed-name list are both built from that list. createAndSaveItemsList turns a name-to-status
 * map into one row per entry, marking names found in the disputed set as conflicts, and persists
 * them in one batch.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverItemRepo;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverItemService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleAssetHandoverItemServiceImpl implements VehicleAssetHandoverItemService {

  private static final Logger log =
      LoggerFactory.getLogger(VehicleAssetHandoverItemServiceImpl.class);

  @Autowired private VehicleAssetHandoverItemRepo handOverItemRepo;

  @Override
  public Map<String, String> getItemToMarkedStatusMap(Long handOverId) {
    List<VehicleAssetHandoverItem> itemList = getHandoverItems(handOverId);
    // When an item name appears in more than one row the merge keeps the first value, and because
    // rows come newest first the latest status wins: rows for "X" marked "OK" (newer) and
    // "DAMAGED" (older) give "X" -> "OK".
    return itemList
        .stream()
        .collect(
            Collectors.toMap(
                VehicleAssetHandoverItem::getItemName,
                VehicleAssetHandoverItem::getMarkedStatus,
                (s1, s2) -> s1));
  }

  @Override
  public List<VehicleAssetHandoverItem> getHandoverItems(Long handOverId) {
    return handOverItemRepo.findByVehicleAssetHandoverIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(
        handOverId);
  }

  @Override
  public List<VehicleAssetHandoverItem> createAndSaveItemsList(
      Long handOverId, Map<String, String> itemsToMarkedStatusMap, Set<String> disputedItemList) {
    List<VehicleAssetHandoverItem> retVal = new ArrayList<>();
    log.info("disputed items list {}", disputedItemList);
    // A null disputed set is treated as empty, so every built row gets isConflict false.
    if (disputedItemList == null) {
      disputedItemList = new HashSet<>();
    }

    for (Map.Entry<String, String> entry : itemsToMarkedStatusMap.entrySet()) {
      // One row per map entry; only the handover id, name, status and conflict flag are set here.
      retVal.add(
          VehicleAssetHandoverItem.builder()
              .vehicleAssetHandoverId(handOverId)
              .itemName(entry.getKey())
              .markedStatus(entry.getValue())
              .isConflict(disputedItemList.contains(entry.getKey()) ? Boolean.TRUE : Boolean.FALSE)
              .build());
    }
    // An empty input map skips the repository call and returns the empty list.
    if (!CollectionUtils.isEmpty(retVal)) {
      return save(retVal);
    }
    return retVal;
  }

  @Override
  public List<VehicleAssetHandoverItem> save(List<VehicleAssetHandoverItem> items) {
    // Returns the list that saveAll gives back, which the create path hands to its caller.
    return handOverItemRepo.saveAll(items);
  }

  @Override
  public List<String> getDisputeItemsList(Long handOverId) {
    // Boolean.TRUE.equals makes a null conflict flag count as not disputed.
    return getHandoverItems(handOverId)
        .stream()
        .filter(x -> Boolean.TRUE.equals(x.getIsConflict()))
        .map(x -> x.getItemName())
        .collect(Collectors.toList());
  }
}
