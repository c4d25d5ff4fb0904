/*
 * Describes one nearby place by its name, its address and its distance in kilometres.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.HealthPolicyHospitals;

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
public class NearbyContentDTO {

  String name;

  String address;

  Double distanceInKms;

  /**
   * The address joins the hospital's address and city with ", ", so a null part appears as the
   * text null. This constructor leaves distanceInKms null.
   */
  public NearbyContentDTO(HealthPolicyHospitals hospitals) {
    this.name = hospitals.getName();
    this.address = hospitals.getAddress() + ", " + hospitals.getCity();
  }
}
