/*
 * JPA entity for rows of the vehicle_tracking_v2 table. Each row links a vehicle number and
 * planning id to a hub, its place in a sequence and the vehicle's status at that hub. Lombok
 * generates the accessors.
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
@Deprecated
@Table(name = "vehicle_tracking_v2")
@Getter
@Setter
public class VehicleTracking {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private BigInteger id;

  @Column(name = "veh_number")
  private String vehicleNumber;

  @Column(name = "vehicle_planning_id")
  private BigInteger vehiclePlanningId;

  @Column(name = "hub")
  private String hub;

  /**
   * Because this is a primitive int, an unset sequence is 0 rather than null.
   */
  @Column
  private int sequence;

  @Column(name = "veh_hub_status")
  private String vehHubStatus;
}
