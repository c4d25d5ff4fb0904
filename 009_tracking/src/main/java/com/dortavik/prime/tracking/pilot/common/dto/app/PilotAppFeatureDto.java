/*
 * Carries a pilot app client's build number together with the pilot's id, hub code and vehicle
 * number; Lombok supplies accessors, both constructors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class PilotAppFeatureDto {

  private Integer buildNumber;
  private Long pilotId;
  private String hubCode;
  private String vehicleNumber;
}
