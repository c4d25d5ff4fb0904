/*
 * JPA entity for the vehicle_filling_sop table. Each row ties a route and vehicle type to a
 * filling location position, plus a fuel pump id, a pitstop id and a fillingUpto value. The
 * isActive flag used in VehicleFillingSopRepository queries is not declared here, so it must come
 * from AbstractEntity.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "vehicle_filling_sop")
@Getter
@Setter
@ToString
public class VehicleFillingSop extends AbstractEntity {

  /**
   * The database assigns the id on insert, so it stays null until the entity is persisted and
   * flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "route_id")
  private Long routeId;

  /**
   * Stored as the enum constant's name, so renaming a VehicleType constant leaves existing rows
   * unreadable.
   */
  @Column(name = "vehicle_type")
  @Enumerated(EnumType.STRING)
  private VehicleType vehicleType;

  @Column(name = "filling_location_sequence")
  private Integer fillingLocationSequence;

  @Column(name = "fuel_pump_id")
  private Long fuelPumpId;

  @Column(name = "pitstop_id")
  private Long pitstopId;

  @Column(name = "filling_upto")
  private Float fillingUpto;

}
