/*
 * Request shape for creating a handover: the five shared handover fields from BaseHandoverDto plus
 * a status and an asset handover type, with unknown JSON properties ignored. Both copy
 * constructors take only the five base fields, so status and assetHandoverType stay null until
 * set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateHandoverDtoV2 extends BaseHandoverDto{
  private VehicleAssetHandoverStatus status;

  private VehicleAssetHandoverType assetHandoverType;

  /**
   * Copies the vntId, vehicle number, both users and the activity id; no other state of the source
   * is carried over.
   */
  public CreateHandoverDtoV2(UpdateHandoverDto updateHandoverDto){
    super(updateHandoverDto.getVntId(), updateHandoverDto.getVehicleNumber(),
        updateHandoverDto.getFromUser(), updateHandoverDto.getToUser(), updateHandoverDto.getActivityId());
  }
  public CreateHandoverDtoV2(BaseHandoverDto baseHandoverDto){
    super(baseHandoverDto.getVntId(), baseHandoverDto.getVehicleNumber(),
        baseHandoverDto.getFromUser(), baseHandoverDto.getToUser(), baseHandoverDto.getActivityId());
  }

}
