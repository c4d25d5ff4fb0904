/*
 * Handover creation request: the base handover fields plus status and asset handover type.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-args constructor takes only status and assetHandoverType and leaves every base
 * field null.
 */
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateHandoverDto extends BaseHandoverDto {
  private VehicleAssetHandoverStatus status;
  private VehicleAssetHandoverType assetHandoverType;

  /**
   * Copies the five base fields in the order the base all-args constructor expects; status and
   * assetHandoverType stay null.
   */
  public CreateHandoverDto(UpdateHandoverDto updateHandoverDto) {
    super(updateHandoverDto.getVntId(), updateHandoverDto.getVehicleNumber(), updateHandoverDto.getFromUser(),
        updateHandoverDto.getToUser(), updateHandoverDto.getActivityId());
  }

  /**
   * Same copy from any base handover, so a subclass instance passed here loses its extra fields.
   */
  public CreateHandoverDto(BaseHandoverDto baseHandoverDto) {
    super(baseHandoverDto.getVntId(), baseHandoverDto.getVehicleNumber(), baseHandoverDto.getFromUser(),
        baseHandoverDto.getToUser(), baseHandoverDto.getActivityId());
  }
}
