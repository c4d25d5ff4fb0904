/*
 * Carries one fuel fill-up report: pump id, location and descriptor, quantities per fuel kind, the
 * journey, and full-tank, next-trip and low-fuel flags.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FuelFillUpDTO {
  private Long fuelPumpId;
  private Double latitude;
  private Double longitude;
  private Double fuelQuantity;
  private Integer soltronQuantity;
  private Double bioDieselQuantity;
  private String fuelPumpDescriptor;
  private Long journeyId;
  private Boolean isFullTankRequired;
  private Boolean isNextTrip = Boolean.FALSE;
  private Boolean isLowFuel = Boolean.FALSE;
  private Boolean isLowFuelAlertConfirmed = Boolean.FALSE;
  private Long lowFuelVntId = null;

  /**
   * Matches two nodes by node id alone; throws NullPointerException if n1, n2 or n1's node id is
   * null.
   */
  public static boolean equals(NodeDescriptorDTO n1, NodeDescriptorDTO n2) {
    return n1.getNodeId().equals(n2.getNodeId());
  }
}
