/*
 * Carries one pilot's identity, vendor and vehicle details as a mutable Lombok bean with a builder
 * and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotCode", "fullName", "isPrimaryPilot", "vendorCode", "panCardNumber", "vehicleNumber"})))
@NoArgsConstructor
@ToString
public class DriverInfoDto {

  private String pilotCode;
  private String fullName;
  // This is a nullable wrapper, so Lombok names its accessors getIsPrimaryPilot and
  // setIsPrimaryPilot.
  private Boolean isPrimaryPilot;
  private String vendorCode;
  private String panCardNumber;
  private String vehicleNumber;
}
