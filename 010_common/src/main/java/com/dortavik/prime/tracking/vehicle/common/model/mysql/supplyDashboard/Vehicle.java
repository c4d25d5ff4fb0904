/*
 * Maps the vehicle table to a record keyed by vehicle number, holding model, ownership, business
 * owner, type, maintenance, validity, fuel-sensor status and registration details. It is a plain
 * entity with Lombok getters, setters and toString and has no version column, so concurrent
 * updates to the same row are not checked against each other.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.supplyDashboard;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.FuelSensorStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.supplyDashboard.VehicleTypeSD;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "vehicle")
@Getter
@Setter
@ToString
public class Vehicle {

  /**
   * The key is the vehicle number itself with no generator, so it must be set before persisting,
   * and two rows cannot share one number.
   */
  @Id
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  private String model;

  private String owner;

  /**
   * Stored by name; renaming a VehicleTypeSD constant breaks reading rows written with the old
   * name.
   */
  @Column(name = "vehicle_type")
  @Enumerated(EnumType.STRING)
  private VehicleTypeSD vehicleType;

  @Column(name = "created_by")
  private String createdBy;

  @Column(name = "updated_by")
  private String updatedBy;

  @Column(name = "last_updated_on")
  private Timestamp lastUpdatedOn;

  /**
   * Boolean wrappers here and below keep a null column as null rather than false, so callers must
   * check for null before unboxing.
   */
  @Column(name = "under_maintenance")
  private Boolean underMaintenance;

  @Column(name = "vehicle_maintenance_reason")
  private String vehicleMaintenanceReason;

  private String client;

  @Column(name = "is_up_registered")
  private Boolean isUPRegistered;

  private String route;

  @Column(name = "fuel_sensor_status")
  @Enumerated(EnumType.STRING)
  private FuelSensorStatus fuelSensorStatus;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "is_valid")
  private Boolean isValid;

  @Column(name = "chassis_number")
  private String chassisNumber;

  @Column(name = "engine_number")
  private String engineNumber;

  @Column(name = "business_owner")
  private String businessOwner;

  @Column(name = "business_owner_id")
  private Integer businessOwnerId;
}
