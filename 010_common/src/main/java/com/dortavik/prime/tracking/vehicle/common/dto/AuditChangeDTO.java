/*
 * Mutable before-and-after record of a vehicle-number and placement-time revision, with one flag
 * per pair marking whether that pair changed.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditChangeDTO {
  private String previousVehicleNumber;
  private String revisedVehicleNumber;
  private DateTime previousPlacementTimestamp;
  private DateTime revisedPlacementTimestamp;
  /**
   * Lombok drops the "is" prefix for the setter, so the accessors are isVehicleChanged() and
   * setVehicleChanged().
   */
  private boolean isVehicleChanged;
  private boolean isPlacementTimestampChanged;
  private DateTime lastUpdatedTimestamp;
}
