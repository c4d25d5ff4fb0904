/*
 * Maps rows of the Vehicle_Planning table to a mutable JPA entity, with Lombok generating
 * accessors for every field.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.migration;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "Vehicle_Planning")
@Deprecated
@Getter
@Setter
public class VehiclePlanning {

  /**
   * The database identity column fills in the id on insert, so new rows are saved with it left
   * null.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private BigInteger id;
  @Column(name = "client_code")
  private String clientCode;
  @Column(name = "trip_code")
  private String tripCode;
  private String status;
  @Column(name = "is_active")
  private Boolean isActive;
  @Column(name = "veh_number")
  private String vehicleNumber;

}
