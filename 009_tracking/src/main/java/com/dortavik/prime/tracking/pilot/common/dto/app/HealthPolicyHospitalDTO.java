/*
 * A hospital under a health policy: its id and name, with the postal address split into street
 * address, city, state and pin.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class HealthPolicyHospitalDTO {

  private Long id;
  private String name;
  private String address;
  private String city;
  private String state;
  private String pin;

}
