/*
 * Carries one vehicle asset's id, type, display name, key, current and incoming statuses,
 * misplaced flag and comments. Lombok generates its getters, setters and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetMarkedStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VehicleAssetDetailsDto {
  private Long vehicleAssetId;
  private VehicleAssetType vehicleAssetType;
  private String displayName;
  private String assetKey;
  private VehicleAssetMarkedStatus status;
  private VehicleAssetMarkedStatus incomingAssetStatus;
  /**
   * Lombok strips the is prefix from this boolean, so its accessors are isItemMisplaced and
   * setItemMisplaced.
   */
  private boolean isItemMisplaced;
  private String comments;
}
