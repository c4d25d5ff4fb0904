/*
 * Maps create and update handover requests onto VehicleAssetHandoverV2 models through the model's
 * builder, as a Spring component. A create request always starts the handover in INITIATED state,
 * while an update request supplies its own status.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.handover.CreateHandoverDtoV2;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandOverDtoV2;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverV2;

import lombok.NonNull;

import org.springframework.stereotype.Component;

@Component
public class HandOverConverterV2 {

  @NonNull
  public VehicleAssetHandoverV2 convertToVehicleAssetHandOverModel(
      CreateHandoverDtoV2 handoverDtoV2) {
    // Both user ids are read from nested user objects, so a request whose fromUser or toUser is
    // null fails here with a NullPointerException.
    return VehicleAssetHandoverV2.builder()
        .fromUserId(handoverDtoV2.getFromUser().getId())
        .toUserId(handoverDtoV2.getToUser().getId())
        .vehicleNumber(handoverDtoV2.getVehicleNumber())
        .handoverType(handoverDtoV2.getAssetHandoverType())
        .status(VehicleAssetHandoverStatus.INITIATED)
        .build();
  }

  @NonNull
  public VehicleAssetHandoverV2 convertToVehicleAssetHandOverModel(
      UpdateHandOverDtoV2 handoverDtoV2) {
    // Ids, vehicle number and status are copied as given. handoverType is never set here, and
    // neither handOverId nor items reaches the model.
    return VehicleAssetHandoverV2.builder()
        .fromUserId(handoverDtoV2.getFromUserId())
        .toUserId(handoverDtoV2.getToUserId())
        .vehicleNumber(handoverDtoV2.getVehicleNumber())
        .status(handoverDtoV2.getAssetHandoverStatus())
        .build();
  }
}
