/*
 * Lombok data holder for a pilot's id, name and mobile number.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PilotDetailsDto {

  private Long pilotId;
  private String pilotName;
  private String mobileNumber;
}
