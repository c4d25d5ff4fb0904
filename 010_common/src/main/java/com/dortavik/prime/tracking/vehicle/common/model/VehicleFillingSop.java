/*
 * Maps one row of the vehicle_filling_sop table to an entity with a generated id and six nullable
 * columns. It holds no logic: fields are read and written only through the accessor pairs, and the
 * persistence provider fills them on load.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vehicle_filling_sop")
public class VehicleFillingSop {
  /**
   * Left null on new rows; the persistence provider assigns it when the row is first saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "route_id")
  private Long routeId;

  /**
   * Stored as the constant's name, so reordering VehicleType constants keeps old rows readable,
   * but renaming one breaks them.
   */
  @Column(name = "vehicle_type")
  @Enumerated(EnumType.STRING)
  private VehicleType vehicleType;

  @Column(name = "filling_location_sequence")
  private Integer fillingLocationSequence;

  @Column(name = "pitstop_id")
  private Long pitstopId;

  /**
   * Boxed Float, so a missing value reads back as null rather than zero, and unboxing it without a
   * check throws.
   */
  @Column(name = "filling_upto")
  private Float fillingUpto;

  /**
   * Boxed Boolean, so it has three states, and a caller must handle null as well as true and
   * false.
   */
  @Column(name = "is_active")
  private Boolean isActive;


  public Long getId() {
    return id;
  }

  public Long getRouteId() {
    return routeId;
  }

  public VehicleType getVehicleType() {
    return vehicleType;
  }

  public Integer getFillingLocationSequence() {
    return fillingLocationSequence;
  }

  public Long getPitstopId() {
    return pitstopId;
  }

  public Float getFillingUpto() {
    return fillingUpto;
  }

  public Boolean getIsActive() {
    return isActive;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setRouteId(Long routeId) {
    this.routeId = routeId;
  }

  public void setVehicleType(VehicleType vehicleType) {
    this.vehicleType = vehicleType;
  }

  public void setFillingLocationSequence(Integer fillingLocationSequence) {
    this.fillingLocationSequence = fillingLocationSequence;
  }

  public void setPitstopId(Long pitstopId) {
    this.pitstopId = pitstopId;
  }

  public void setFillingUpto(Float fillingUpto) {
    this.fillingUpto = fillingUpto;
  }

  public void setIsActive(Boolean isActive) {
    this.isActive = isActive;
  }


  @Override
  public String toString() {
    // Built from the getters alone, so it shows only the column values and touches no related
    // entity.
    return "VehicleFillingSop(id=" + this.getId() + ", routeId=" + this.getRouteId() + ", vehicleType=" + this.getVehicleType() + ", fillingLocationSequence=" + this.getFillingLocationSequence() + ", pitstopId=" + this.getPitstopId() + ", fillingUpto=" + this.getFillingUpto() + ", isActive=" + this.getIsActive() + ")";
  }
}
