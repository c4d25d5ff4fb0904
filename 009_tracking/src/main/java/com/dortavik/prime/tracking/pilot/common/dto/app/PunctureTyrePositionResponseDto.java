/*
 * Pairs a vehicle layout with a Boolean flag for each tyre position and with minimum and maximum
 * tyre picture counts. Unknown JSON properties are ignored when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.TyrePosition;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.VehicleLayout;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"layoutType", "tyrePositionBooleanMap",
    "tyrePicMinCount", "tyrePicMaxCount"})))
@Getter
@Setter
@NoArgsConstructor
@ToString
@Builder
public class PunctureTyrePositionResponseDto {

  private VehicleLayout layoutType;
  // A position missing from the map has no flag, so get returns null for it, not false.
  private Map<TyrePosition, Boolean> tyrePositionBooleanMap;
  // Nothing here checks that the minimum is at most the maximum.
  private Integer tyrePicMinCount;
  private Integer tyrePicMaxCount;
}
