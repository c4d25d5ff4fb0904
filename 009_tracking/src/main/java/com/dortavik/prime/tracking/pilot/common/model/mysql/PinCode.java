/*
 * Maps one row of the pincode_v2 table to a JPA entity holding a numeric pincode, a state code, a
 * centre coordinate and two corner coordinates, with Lombok generating accessors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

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

/**
 * The builder needs the all-args constructor, while JPA needs the no-args one to create instances
 * for the rows it loads.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "pincode_v2")
public class PinCode extends AbstractEntity {

  private static final long serialVersionUID = 1654060144681L;

  /**
   * AUTO leaves the choice of id generation strategy to the persistence provider.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "pincode")
  private Long pincode;

  @Column(name = "state_code")
  private String stateCode;

  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "longitude")
  private Double longitude;

  @Column(name = "northeast_latitude")
  private Double northEastLatitude;

  @Column(name = "northeast_longitude")
  private Double northEastLongitude;

  @Column(name = "southwest_latitude")
  private Double southwestLatitude;

  @Column(name = "southwest_longitude")
  private Double southwestLongitude;
}
