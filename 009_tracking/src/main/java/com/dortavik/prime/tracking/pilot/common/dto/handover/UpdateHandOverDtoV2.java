/*
 * Adds the id of the handover to change, its target status and a string map of items to the shared
 * handover fields. The Lombok all-args constructor takes only these three fields, so inherited
 * fields must be set through their setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class UpdateHandOverDtoV2 extends BaseHandoverDtoV2 {

  private Long handOverId;
  private VehicleAssetHandoverStatus assetHandoverStatus;
  private Map<String, String> items;
}
