/*
 * Builds, stores and reads the line items of a vehicle asset handover through
 * VehicleAssetHandoverItemRepoV2. Every read goes through getHandoverItems, so both the
 * marked-status map and the dispute list see only active rows of one handover id.
 * createAndSaveItemsList turns a name-to-status map plus an optional set of disputed names into
 * one entity per map entry and persists them all in one save call.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItemV2;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverItemRepoV2;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverItemServiceV2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class VehicleAssetHandoverItemServiceImplV2 implements VehicleAssetHandoverItemServiceV2 {

    @Autowired
    private VehicleAssetHandoverItemRepoV2 handOverItemRepoV2;

    @Override
    public Map<String, String> getItemToMarkedStatusMap(Long handOverId) {
        // Uses the same active-only query as getDisputeItemsList.
        List<VehicleAssetHandoverItemV2> itemList = getHandoverItems(handOverId);
        // When two active items share a name the later row's status is kept; Collectors.toMap
        // throws NullPointerException when a marked status is null.
        return itemList.stream().collect(Collectors.toMap(x -> x.getItemName(), x -> x.getMarkedStatus(), (a, b) -> b));
    }

    @Override
    public List<VehicleAssetHandoverItemV2> getHandoverItems(Long handOverId) {
        return handOverItemRepoV2.findByVehicleAssetHandoverIdAndIsActiveIsTrue(handOverId);
    }

    @Override
    public List<VehicleAssetHandoverItemV2> createAndSaveItemsList(Long handOverId, Map<String, String> itemsToMarkedStatusMap, Set<String> disputedItemList) {
        List<VehicleAssetHandoverItemV2> retVal = new ArrayList<>();
        log.info("disputed items list {}", disputedItemList);
        // A null set is replaced by an empty one so the contains check below cannot fail, and
        // every item is then stored with isConflict FALSE.
        if (disputedItemList == null) {
            disputedItemList = new HashSet<>();
        }
        // Builds one entity per map entry; a null map throws NullPointerException here, and an
        // empty map leads to an empty result.
        for (Map.Entry<String, String> entry : itemsToMarkedStatusMap.entrySet()) {
            // For example, map {A: x, B: y} with disputed set {B, C} yields A with isConflict
            // FALSE and B with TRUE, while C, absent from the map, produces no row.
            retVal.add(VehicleAssetHandoverItemV2.builder()
                    .vehicleAssetHandoverId(handOverId)
                    .itemName(entry.getKey())
                    .markedStatus(entry.getValue())
                    .isConflict(disputedItemList.contains(entry.getKey()) ? Boolean.TRUE : Boolean.FALSE).build());
        }
        // Skips the repository call when nothing was built and returns the new empty list.
        if (!CollectionUtils.isEmpty(retVal)) {
            // Returns the entities handed back by saveAll rather than the built list.
            return save(retVal);
        }
        return retVal;
    }

    @Override
    public List<VehicleAssetHandoverItemV2> save(List<VehicleAssetHandoverItemV2> items) {
        return handOverItemRepoV2.saveAll(items);
    }

    @Override
    public List<String> getDisputeItemsList(Long handOverId) {
        // Boolean.TRUE.equals treats a null isConflict as not disputed, and duplicate names among
        // active rows stay duplicated in the result.
        return getHandoverItems(handOverId).stream().filter(x -> Boolean.TRUE.equals(x.getIsConflict())).map(x -> x.getItemName())
                .collect(Collectors.toList());
    }

}
