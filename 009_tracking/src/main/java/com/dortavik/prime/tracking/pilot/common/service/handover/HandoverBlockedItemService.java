package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.HandoverBlockedItemName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.HandoverBlockedItem;

import java.util.List;

/**
 * Reads and saves items that block a handover, looked up by handover id together with the blocked
 * item name.
 */
public interface HandoverBlockedItemService {

  /**
   * This method fetches handoverBlockedItem with given handoverId and blocked item name
   *
   * @param handoverId
   * @param blockedItemName
   */
  HandoverBlockedItem findByHandoverIdAndBlockedItemName(Long handoverId,
      HandoverBlockedItemName blockedItemName);

  /**
   * It fetches all blocked items for given handoverId and types of handoverBlockingItem
   *
   * @param handoverId
   * @param blockedItemNames
   */
  List<HandoverBlockedItem> findByHandoverIdAndBlockedItemsForHandoverTypes(Long handoverId,
      List<HandoverBlockedItemName> blockedItemNames);

  /**
   * Returns nothing, so callers keep working with the instance they passed in.
   */
  void save(HandoverBlockedItem handoverBlockedItem);
}
