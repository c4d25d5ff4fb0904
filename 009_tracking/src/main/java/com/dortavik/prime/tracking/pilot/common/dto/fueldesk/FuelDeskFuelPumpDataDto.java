/*
 * Describes a fuel pump: its code, vendor, location, payment mode, nearest pit stop and type.
 * There is no constructor annotation, so only the default constructor exists.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import com.dortavik.prime.tracking.pilot.common.enums.PaymentMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FuelDeskFuelPumpDataDto {
  private String fuelPumpCode;
  private String vendorName;
  private String city;
  private String state;
  private Double lattitude;
  private Double longitude;
  private PaymentMode paymentMode;
  private String nearestPitStop;
  private String fuelPumpType;
  private String cityCode;
}
