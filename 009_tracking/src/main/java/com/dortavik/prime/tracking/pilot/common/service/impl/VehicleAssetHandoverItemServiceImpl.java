/*
 * Reads and saves the per-asset items recorded on vehicle asset handovers through the item
 * repository, with the handover-id lookups returning only active items and turning a null or empty
 * result into a new list. The main method builds asset detail DTOs for a handover: it loads the
 * full asset map, then chooses its source by the handover's status. For a handover that is neither
 * initiated, completed nor in recheck, it can narrow the list to assets found present on the
 * vehicle's last completed handover. The remaining methods filter items by marked status, creation
 * time window or responsible user.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.converter.VehicleAssetConverter;
import com.dortavik.prime.tracking.pilot.common.converter.VehicleAssetHandoverItemConverter;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetMarkedStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverItemRepository;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverItemService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleAssetHandoverItemServiceImpl implements VehicleAssetHandoverItemService {

  private static final Logger log = LoggerFactory.getLogger(VehicleAssetHandoverItemServiceImpl.class);

  @Autowired
  VehicleAssetHandoverItemRepository vehicleAssetHandoverItemRepository;

  @Autowired
  VehicleAssetService vehicleAssetService;

  @Autowired
  VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired
  VehicleAssetConverter vehicleAssetConverter;

  @Autowired
  VehicleAssetHandoverItemConverter vehicleAssetHandoverItemConverter;

  /**
   * Returns the active items of one handover; a null or empty repository result becomes a new
   * ArrayList, so callers can iterate or add without a null check.
   */
  @Override
  public List<VehicleAssetHandoverItem> getItemsByVehicleAssetHandoverId(Long handoverId) {
    List<VehicleAssetHandoverItem> items = vehicleAssetHandoverItemRepository
        .findByVehicleAssetHandoverIdAndIsActive(handoverId, true);
    if (!CollectionUtils.isEmpty(items)) {
      return items;
    }
    return new ArrayList<>();
  }

  /**
   * Same as the handover lookup, but also restricted to items whose asset id is in the given list.
   */
  @Override
  public List<VehicleAssetHandoverItem> getItemsByVehicleAssetHandoverIdAndVehicleAssetId(
      Long handoverId, List<Long> vehicleAssetIdList) {
    List<VehicleAssetHandoverItem> items = vehicleAssetHandoverItemRepository
        .findByVehicleAssetHandoverIdAndVehicleAssetIdInAndIsActive(handoverId, vehicleAssetIdList, true);
    if (!CollectionUtils.isEmpty(items)) {
      return items;
    }
    return new ArrayList<>();
  }

  @Override
  public List<VehicleAssetHandoverItem> getPresentItemsByVehicleAssetHandoverId(Long handoverId) {
    return getItemsByHandoverIdAndStatus(handoverId, VehicleAssetMarkedStatus.PRESENT);
  }

  /**
   * The varargs become the list for the IN query, e.g. PRESENT and PRESENT_CHALLAN give a
   * two-element list; calling with no statuses passes an empty list.
   */
  @Override
  public List<VehicleAssetHandoverItem> getItemsByHandoverIdAndStatus(Long vehicleAssetHandoverId,
      VehicleAssetMarkedStatus... markedStatusList) {
    List<VehicleAssetHandoverItem> items = vehicleAssetHandoverItemRepository
        .findByVehicleAssetHandoverIdAndMarkedStatusInAndIsActiveTrue(vehicleAssetHandoverId,
            Arrays.asList(markedStatusList));
    if (!CollectionUtils.isEmpty(items)) {
      return items;
    }
    return new ArrayList<>();
  }

  /**
   * Persists every item in one saveAll call and returns the repository's result.
   */
  @Override
  public List<VehicleAssetHandoverItem> save(List<VehicleAssetHandoverItem> itemList) {
    return vehicleAssetHandoverItemRepository.saveAll(itemList);
  }

  /**
   * Builds detail DTOs for a handover, choosing between the full asset catalogue, this handover's
   * stored items, or its items narrowed to assets present on the vehicle's last completed
   * handover.
   */
  @Override
  public List<VehicleAssetDetailsDto> getHandoverItemsforHandover(VehicleAssetHandover handover,
                                                                  String vehicleNumber,
                                                                  HistoryTriggerSource source,
                                                                  String language) {
    // The map is loaded before branching because every branch passes either the map or its values
    // to a converter.
    Map<Long, VehicleAsset> vehicleAssetIdVehicleAssetMap =
        vehicleAssetService.getAssetIdVehicleAssetMap(vehicleAssetService.getAllAssets(), language);
    // The null check comes first so getStatus is never called on a null handover; in this case
    // every asset in the map is converted with no item data.
    if (null == handover || handover.getStatus() == VehicleAssetHandoverStatus.INITIATED) {
      log.info("getHandoverItemsforHandover new list....  vehicleNumber {}, thread {}",
          vehicleNumber, Thread.currentThread().getName());
      return vehicleAssetConverter.convertToVehicleAssetDetailsDto(
          new ArrayList(vehicleAssetIdVehicleAssetMap.values()), null);
    } else if (handover.getStatus() == VehicleAssetHandoverStatus.COMPLETED
        || handover.getStatus() == VehicleAssetHandoverStatus.RECHECK) {
      log.info("getHandoverItemsforHandover completed or recheck... handover {} , thread {}",
              handover.getId(), Thread.currentThread().getName());
      return vehicleAssetHandoverItemConverter.convertToVehicleAssetDetailsDto(
              getItemsByVehicleAssetHandoverId(handover.getId()), vehicleAssetIdVehicleAssetMap, null);
    } else {
      log.info("getHandoverItemsforHandover fetch current status...   vehicleNumber {}, thread {}",
          vehicleNumber, Thread.currentThread().getName());

      VehicleAssetHandover lastCompletedHandover = vehicleAssetHandoverService
              .getLastCompletedHandover(vehicleNumber);
      // Stays null when the vehicle has no completed handover, which makes the isEmpty test below
      // true and selects the unfiltered branch.
      List<Long> lastHandoverPresentItemIds = null;
      Map<Long, VehicleAssetHandoverItem> incomingAssetIdAssetItemMap = new HashMap<>();
      if (null != lastCompletedHandover) {
        log.info("getHandoverItemsforHandover lastHandoverPresentItems is not null.." +
                        "., lastCompletedHandoverId {}, thread {}",
                lastCompletedHandover.getId(), Thread.currentThread().getName());
        // Both PRESENT and PRESENT_CHALLAN count as present on the earlier handover.
        List<VehicleAssetHandoverItem> lastHandoverPresentItems =
                getItemsByHandoverIdAndStatus(lastCompletedHandover.getId(),
                        VehicleAssetMarkedStatus.PRESENT, VehicleAssetMarkedStatus.PRESENT_CHALLAN);
        lastHandoverPresentItemIds = lastHandoverPresentItems
                .stream()
                .map(x -> x.getVehicleAssetId())
                .collect(Collectors.toList());
        // Keyed by asset id, so if two items share an asset id the later one in the list replaces
        // the earlier.
        for (VehicleAssetHandoverItem assetHandoverItem : lastHandoverPresentItems) {
          incomingAssetIdAssetItemMap.put(assetHandoverItem.getVehicleAssetId(), assetHandoverItem);
        }
      }
      // Narrowing applies only when earlier present ids exist and the source is not PSE; e.g. if
      // assets 4 and 9 were present last time, only this handover's active items for 4 and 9 are
      // converted, with the earlier items passed alongside.
      if (!CollectionUtils.isEmpty(lastHandoverPresentItemIds) && source != HistoryTriggerSource.PSE) {
        log.info("getHandoverItemsforHandover lastHandoverPresentItems found... thread {}",
                Thread.currentThread().getName());
        return vehicleAssetHandoverItemConverter.convertToVehicleAssetDetailsDto(
                getItemsByVehicleAssetHandoverIdAndVehicleAssetId(handover.getId(), lastHandoverPresentItemIds),
                vehicleAssetIdVehicleAssetMap,
                incomingAssetIdAssetItemMap);
      } else {
        log.info("getHandoverItemsforHandover lastHandoverPresentItems empty... or source==HistoryTriggerSource.PSE... thread {}",
                Thread.currentThread().getName());
        return vehicleAssetHandoverItemConverter.convertToVehicleAssetDetailsDto(
                getItemsByVehicleAssetHandoverId(handover.getId()),
                vehicleAssetIdVehicleAssetMap, null);
      }
    }
  }

  /**
   * Returns true at the first item marked RECHECK; a null or empty list gives false.
   */
  @Override
  public boolean hasRecheckItem(List<VehicleAssetHandoverItem> vehicleAssetHandoverItemList) {
    if (!CollectionUtils.isEmpty(vehicleAssetHandoverItemList)) {
      for (VehicleAssetHandoverItem vehicleAssetHandoverItem : vehicleAssetHandoverItemList) {
        if (vehicleAssetHandoverItem.getMarkedStatus() == VehicleAssetMarkedStatus.RECHECK) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both time bounds are exclusive, so items created exactly at start or end are left out; only
   * active items with one of the given statuses are returned, and the repository result is
   * returned as is, without the empty-list substitution used above.
   */
  @Override
  public List<VehicleAssetHandoverItem> getHandoverItemsByMarkStatusesAndBetween(DateTime start,
      DateTime end, List<VehicleAssetMarkedStatus> statuses) {
    return vehicleAssetHandoverItemRepository.findByCreatedTimestampGreaterThanAndCreatedTimestampLessThanAndMarkedStatusInAndIsActiveTrue(
        start, end, statuses);
  }

  /**
   * Status is fixed to ABSENT; returns active items that have some responsible user set and belong
   * to any of the given handovers.
   */
  @Override
  public List<VehicleAssetHandoverItem> getHandoverItemNotNullAndMarkedStatusIsAbsentAndVehicleAssetHandoverIdIn(
          List<Long> vehicleAssetHandoverId) {
    return vehicleAssetHandoverItemRepository
            .findByMarkedStatusInAndIsActiveTrueAndResponsibleUserIdIsNotNullAndVehicleAssetHandoverIdIn(Collections.singletonList(VehicleAssetMarkedStatus.ABSENT),
                    vehicleAssetHandoverId);
  }

  /**
   * Like the previous lookup but the responsible user must equal pilotId rather than merely be
   * set.
   */
  @Override
  public List<VehicleAssetHandoverItem> getHandoverItemNotNullAndMarkedStatusIsAbsentAndVehicleAssetHandoverIdInAndResponsibleUserId(
          List<Long> vehicleAssetHandoverId, Long pilotId) {
    return vehicleAssetHandoverItemRepository
            .findByMarkedStatusInAndIsActiveIsTrueAndResponsibleUserIdAndVehicleAssetHandoverIdIn(Collections.singletonList(VehicleAssetMarkedStatus.ABSENT),
                    pilotId, vehicleAssetHandoverId);
  }
}
