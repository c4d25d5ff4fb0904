package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Item names and their marked statuses are plain strings, both in the status map and in the
 * dispute list.
 */
public interface VehicleAssetHandoverItemService {

  /**
   * This method gives given handover item name mapping which is marked by user
   *
   * @param handoverId
   * @return items map
   */
  Map<String, String> getItemToMarkedStatusMap(Long handoverId);

  /**
   * This method saves given handover item to db
   *
   * @param handoverItems - list of handover item
   * @return list of saved handover items
   */
  List<VehicleAssetHandoverItem> save(List<VehicleAssetHandoverItem> handoverItems);

  /**
   * This method gives list of items which are in dispute
   *
   * @param handoverId
   * @return item names
   */
  List<String> getDisputeItemsList(Long handoverId);

  /**
   * This method returns all members of a handover object
   *
   * @param handoverId
   * @return list of pojos
   */
  List<VehicleAssetHandoverItem> getHandoverItems(Long handoverId);

  /**
   * Item names arrive as a Set, so each name appears at most once per call. Statuses are looked up
   * in itemToMarkedStatusMap by item name.
   */
  List<VehicleAssetHandoverItem> createAndSaveItemsList(Long handoverId,
      Map<String, String> itemToMarkedStatusMap, Set<String> itemNames);
}
