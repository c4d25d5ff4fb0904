/*
 * Turns stored VehicleAssetHandoverItem records into VehicleAssetDetailsDto views, taking asset
 * name, type and key from a map of VehicleAsset entities keyed by asset id. A second, optional map
 * of items, also keyed by asset id, supplies the status recorded for the same asset in an incoming
 * handover, along with the misplaced flag. The list overloads pass each item through the
 * single-item method in order, and the three-map overload always keeps item statuses.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class VehicleAssetHandoverItemConverter {

  public VehicleAssetDetailsDto convertToVehicleAssetDetailsDto(VehicleAssetHandoverItem vehicleAssetHandoverItem,
      Map<Long, VehicleAsset> vehicleAssetMap,
      Map<Long, VehicleAssetHandoverItem> incomingAssetIdAssetMap, boolean forceNullStatus) {
    VehicleAssetDetailsDto vehicleAssetDetailsDto = new VehicleAssetDetailsDto();
    vehicleAssetDetailsDto.setVehicleAssetId(vehicleAssetHandoverItem.getVehicleAssetId());
    vehicleAssetDetailsDto.setComments(vehicleAssetHandoverItem.getMissingReason());
    // When forceNullStatus is true, status is never set and stays null, while comments and asset
    // details are still filled.
    if(!forceNullStatus){
      vehicleAssetDetailsDto.setStatus(vehicleAssetHandoverItem.getMarkedStatus());
    }
    VehicleAsset vehicleAsset = vehicleAssetMap.get(vehicleAssetHandoverItem.getVehicleAssetId());
    // An item whose asset id is missing from vehicleAssetMap still yields a DTO, with displayName,
    // type and assetKey left null.
    if(null != vehicleAsset) {
      vehicleAssetDetailsDto.setDisplayName(vehicleAsset.getName());
      vehicleAssetDetailsDto.setVehicleAssetType(vehicleAsset.getVehicleAssetType());
      vehicleAssetDetailsDto.setAssetKey(vehicleAsset.getUrl());
    }
    // If the incoming map is null, empty or lacks this asset id, incomingAssetStatus stays null
    // and itemMisplaced stays false.
    if(!CollectionUtils.isEmpty(incomingAssetIdAssetMap) &&
        incomingAssetIdAssetMap.containsKey(vehicleAssetHandoverItem.getVehicleAssetId())) {
      vehicleAssetDetailsDto.setIncomingAssetStatus(incomingAssetIdAssetMap.get(vehicleAssetHandoverItem.getVehicleAssetId()).getMarkedStatus());
      // The item counts as misplaced when the incoming item's status isBetterThan this item's
      // stored status. The comparison uses the item's own marked status even when forceNullStatus
      // kept it out of the DTO.
      vehicleAssetDetailsDto.setItemMisplaced(incomingAssetIdAssetMap.get(vehicleAssetHandoverItem.getVehicleAssetId()).getMarkedStatus().isBetterThan(vehicleAssetHandoverItem.getMarkedStatus()));
    }
    return vehicleAssetDetailsDto;
  }

  public List<VehicleAssetDetailsDto> convertToVehicleAssetDetailsDto(List<VehicleAssetHandoverItem> vehicleAssetHandoverItemList,
      Map<Long, VehicleAsset> vehicleAssetHashMap, Map<Long, VehicleAssetHandoverItem> incomingAssetIdAssetMap, boolean forceNullStatus) {
    return vehicleAssetHandoverItemList.stream().map(x -> convertToVehicleAssetDetailsDto(x, vehicleAssetHashMap,
        incomingAssetIdAssetMap, forceNullStatus)).collect(Collectors.toList());
  }

  public List<VehicleAssetDetailsDto> convertToVehicleAssetDetailsDto(List<VehicleAssetHandoverItem> vehicleAssetHandoverItemList,
      Map<Long, VehicleAsset> vehicleAssetHashMap, Map<Long, VehicleAssetHandoverItem> incomingAssetIdAssetMap) {
    return convertToVehicleAssetDetailsDto(vehicleAssetHandoverItemList, vehicleAssetHashMap, incomingAssetIdAssetMap, false);
  }

}
