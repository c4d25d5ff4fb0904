/*
 * Holds a driver id and five address parts, with Lombok builder, constructors and accessors, and
 * joins the parts into one line.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DriverAddressDto {
    Long driverId;
    String houseNumberNStreet;
    String village;
    String district;
    String state;
    String pinCode;

  public String getAddress() {

    // The parts are joined in fixed order with ", " between them. A null part prints as the text
    // "null", so a missing village gives "A, null, C, D, E".
    return houseNumberNStreet + ", " + village + ", " + district
      + ", " + state + ", " + pinCode;
  }
}
