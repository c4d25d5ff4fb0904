/*
 * Describes a placement revision: the previous and suggested vehicle numbers, a reason with an
 * additional reason, an updated placement timestamp as a Long, and two flags for which changes are
 * required.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"previousVehicleNumber", "reason",
  "additionalReason", "suggestedVehicleNumber", "updatedPlacementTimestamp",
  "isVehicleChangeRequired", "isPlacementTimeChangeRequired"})))
public class PlacementRevisionRequestMetaDataDto {

  private String previousVehicleNumber;
  private String reason;
  private String additionalReason;
  private String suggestedVehicleNumber;
  private Long updatedPlacementTimestamp;
  // Boxed Booleans can stay null when unset, and Lombok keeps the is prefix in their accessors,
  // giving getIsVehicleChangeRequired and setIsVehicleChangeRequired.
  private Boolean isVehicleChangeRequired;
  private Boolean isPlacementTimeChangeRequired;
}
