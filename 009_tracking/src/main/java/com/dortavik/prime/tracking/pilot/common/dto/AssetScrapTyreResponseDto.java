/*
 * Reports the result for one tyre serial: the vehicle, the original and modified serial, the
 * attached vehicle and a status; fields the builder leaves unset stay null.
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
public class AssetScrapTyreResponseDto {
  private String vehicleNumber;
  private String serialNumber;
  private String modifiedSerialNumber;
  private String attachedVehicleNumber;
  /**
   * A plain string, not an enum.
   */
  private String responseStatus;
}
