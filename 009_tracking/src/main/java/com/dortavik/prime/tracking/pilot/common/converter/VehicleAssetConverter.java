/*
 * Builds VehicleAssetDetailsDto views of VehicleAsset entities, giving every asset in one call the
 * same status chosen by the caller. The list overload passes each entity through the single-asset
 * method and keeps the input order.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetMarkedStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class VehicleAssetConverter {

  public VehicleAssetDetailsDto convertToVehicleAssetDetailsDto(VehicleAsset vehicleAsset,
      VehicleAssetMarkedStatus defaultStatus) {
    VehicleAssetDetailsDto vehicleAssetDetailsDto = new VehicleAssetDetailsDto();
    vehicleAssetDetailsDto.setVehicleAssetId(vehicleAsset.getId());
    vehicleAssetDetailsDto.setVehicleAssetType(vehicleAsset.getVehicleAssetType());
    vehicleAssetDetailsDto.setDisplayName(vehicleAsset.getName());
    // The status comes from the caller, not the entity, so comments, incoming status and the
    // misplaced flag stay at their defaults.
    vehicleAssetDetailsDto.setStatus(defaultStatus);
    // The entity's url becomes the asset key.
    vehicleAssetDetailsDto.setAssetKey(vehicleAsset.getUrl());
    return vehicleAssetDetailsDto;
  }

  public List<VehicleAssetDetailsDto> convertToVehicleAssetDetailsDto(List<VehicleAsset> vehicleAssetList,
      VehicleAssetMarkedStatus defaultStatus) {
    return vehicleAssetList.stream().map(x -> convertToVehicleAssetDetailsDto(x, defaultStatus)).collect(Collectors.toList());
  }
}
