package com.dortavik.prime.tracking.common.model;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.FuelSensorStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The vehicle master row (table Vehicle, quoted as VehicleInCapital maps it: unquoted, Hibernate
 * takes it for the supply dashboard's table vehicle), keyed by the vehicle number; the type is the
 * master's type name. Its entity name differs from that of the supply dashboard's Vehicle, so both
 * map in one persistence unit.
 */
@Entity(name = "VehicleMaster")
@Table(name = "`Vehicle`")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Vehicle {

  @Id
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "is_fast_tag_working")
  private Boolean isFastTagWorking;

  @Column(name = "fuel_sensor_status")
  @Enumerated(EnumType.STRING)
  private FuelSensorStatus fuelSensorStatus;
}
