/*
 * Spring service that passes lookups and saves of handover blocked items straight to the injected
 * repository, with no state besides that repository. Lookups only return rows marked active: one
 * method fetches a single item by handover id and item name, the other fetches the items among a
 * given list of names whose status is BLOCKED, and save logs the entity before persisting it.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover.impl;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.HandoverBlockedItemStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.HandoverBlockedItemName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.HandoverBlockedItem;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.HandoverBlockedItemRepo;
import com.dortavik.prime.tracking.pilot.common.service.handover.HandoverBlockedItemService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandoverBlockedItemServiceImpl implements HandoverBlockedItemService {

  private static final Logger log = LoggerFactory.getLogger(HandoverBlockedItemServiceImpl.class);

  @Autowired
  private HandoverBlockedItemRepo handoverBlockedItemRepo;

  @Override
  public HandoverBlockedItem findByHandoverIdAndBlockedItemName(
      Long handoverId, HandoverBlockedItemName handoverBlockedItemName) {
    return handoverBlockedItemRepo
        .findByVehicleAssetHandoverIdAndItemAndIsActiveIsTrue(handoverId, handoverBlockedItemName);
  }

  @Override
  public List<HandoverBlockedItem> findByHandoverIdAndBlockedItemsForHandoverTypes(
      Long id, List<HandoverBlockedItemName> blockedItemNameList) {
    // Only rows in BLOCKED status are returned, so items under the same handover with any other
    // status are left out even when their name is in the list; the id parameter is the handover
    // id.
    return handoverBlockedItemRepo.findByVehicleAssetHandoverIdAndStatusAndItemInAndIsActiveIsTrue(
        id, HandoverBlockedItemStatus.BLOCKED, blockedItemNameList);
  }

  @Override
  public void save(HandoverBlockedItem handoverBlockedItem) {
    log.info("Saving Verify Tyre Ticket Handover details {}", handoverBlockedItem);
    // The return value of the repository save is dropped, so callers keep working with the
    // instance they passed in.
    handoverBlockedItemRepo.save(handoverBlockedItem);
  }
}
