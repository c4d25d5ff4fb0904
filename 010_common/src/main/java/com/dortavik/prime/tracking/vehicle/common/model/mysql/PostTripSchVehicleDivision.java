/*
 * Maps each row of post_trip_sch_vehicle_division to an entity keyed by vehicle number, holding an
 * integer scheduler version; Lombok supplies accessors and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "post_trip_sch_vehicle_division")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PostTripSchVehicleDivision {

  @Id
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * A primitive int, so the no-argument constructor leaves it 0 until set.
   */
  @Column(name = "scheduler_version")
  private int schedulerVersion;

}
