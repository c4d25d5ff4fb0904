/*
 * Maps health_policy_hospitals, one row per hospital with its name, postal address parts and
 * coordinates.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "health_policy_hospitals")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HealthPolicyHospitals extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "name")
  private String name;

  @Column(name = "address")
  private String address;

  @Column(name = "city")
  private String city;

  @Column(name = "state")
  private String state;

  /**
   * pinCode is a String, so it keeps leading zeros that a numeric type would drop.
   */
  @Column(name = "pin_code")
  private String pinCode;

  /**
   * Latitude and longitude are nullable Double wrappers, so a row without coordinates loads with
   * nulls instead of zero.
   */
  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "longitude")
  private Double longitude;

}
