/*
 * Requests a scrap action for one tyre, identified by asset id, vehicle and serial, with optional
 * rim handling and a serial rename.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AssetScrapTyresRequestDto {
  private Long assetId;
  private String vehicleNumber;
  private String serialNumber;
  /**
   * Boxed Boolean, so these flags are null when unset, and unboxing them then throws
   * NullPointerException.
   */
  private Boolean isRimIncluded;
  private String pseTyreAction;
  private String pseRimAction;
  private String modifiedSerialNumber;
  private Boolean checkForAttachedVehicle;
}
