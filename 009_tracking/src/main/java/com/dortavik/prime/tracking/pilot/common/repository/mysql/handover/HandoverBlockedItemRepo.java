/*
 * Spring Data repository for HandoverBlockedItem rows, queried by their owning vehicle asset
 * handover and limited to active rows. The single-item lookup returns null when nothing matches
 * and fails if several active rows share that handover and item. The list lookup also filters by
 * status and by a list of items.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.HandoverBlockedItemStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.HandoverBlockedItemName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.HandoverBlockedItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HandoverBlockedItemRepo extends JpaRepository<HandoverBlockedItem, Long> {

  HandoverBlockedItem findByVehicleAssetHandoverIdAndItemAndIsActiveIsTrue(Long vehicleAssetHandoverId, HandoverBlockedItemName item);

  List<HandoverBlockedItem> findByVehicleAssetHandoverIdAndStatusAndItemInAndIsActiveIsTrue(Long vehicleAssetHandoverId, HandoverBlockedItemStatus status, List<HandoverBlockedItemName> items);

}
