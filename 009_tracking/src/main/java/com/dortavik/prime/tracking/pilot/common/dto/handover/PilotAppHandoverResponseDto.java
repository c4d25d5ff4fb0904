/*
 * Handover response for the pilot app: base fields plus a status and an item map.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotAppHandoverResponseDto extends BaseHandoverDto {

  /**
   * Setters are declared per field here, but base fields still have their inherited setters.
   */
  @Setter
  private VehicleAssetHandoverStatus status;

  @Setter
  private Map<String, String> items;

  /**
   * Passes the base fields on in the base class's four-argument order, so vntId stays null.
   */
  public PilotAppHandoverResponseDto(Long activityId, UserDto fromUser, UserDto toUser,
      String vehicleNumber, VehicleAssetHandoverStatus status, Map<String, String> items){
    super(activityId, fromUser, toUser, vehicleNumber);
    this.status = status;
    this.items = items;
  }

  /**
   * Names the parameters so Jackson can use this constructor to bind status and items; the base
   * fields stay null unless a setter fills them.
   */
  @ConstructorProperties({"status", "items"})
  public PilotAppHandoverResponseDto(VehicleAssetHandoverStatus status,
      Map<String, String> items) {
    this.status = status;
    this.items = items;
  }
}
