/*
 * A JPA entity that maps one row of table pilot_activity_performace, linking a pilot id to an
 * activity id. The row holds planned and actual distance and mileage, the vehicle number and type,
 * the commodity nature, and two flags for time and mileage performance. Every member is a plain
 * getter or setter with no checks or derived values, so callers and the table's columns enforce
 * any rules.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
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

@Entity
@Deprecated
@Table(name = "pilot_activity_performace")
public class PilotActivityPerformance extends AbstractEntity {

  /**
   * With IDENTITY, the database assigns the key on insert, so the field stays null until the
   * entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "activity_id")
  private Long activityId;

  /**
   * All numeric and flag fields use wrapper types, so null columns load as null, and auto-unboxing
   * them into primitives throws NullPointerException.
   */
  @Column(name = "distance")
  private Double distance;

  @Column(name = "mileage")
  private Double mileage;

  @Column(name = "distance_actual")
  private Double distanceActual;

  @Column(name = "mileage_actual")
  private Double mileageActual;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * With EnumType.STRING, the constant name is stored, so renaming a VehicleType constant breaks
   * loading existing rows, while reordering constants does not.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "vehicle_type")
  private VehicleType vehicleType;

  @Enumerated(EnumType.STRING)
  @Column(name = "commodity_nature")
  private CommodityNature commodityNature;

  @Column(name = "time_performance_good")
  private Boolean timePerformanceGood;

  @Column(name = "mileage_performance_good")
  private Boolean mileagePerformanceGood;


  public Long getId() {
    return id;
  }

  public Long getPilotId() {
    return pilotId;
  }

  public Long getActivityId() {
    return activityId;
  }

  public Double getDistance() {
    return distance;
  }

  public Double getMileage() {
    return mileage;
  }

  public Double getDistanceActual() {
    return distanceActual;
  }

  public Double getMileageActual() {
    return mileageActual;
  }

  public String getVehicleNumber() {
    return vehicleNumber;
  }

  public VehicleType getVehicleType() {
    return vehicleType;
  }

  public CommodityNature getCommodityNature() {
    return commodityNature;
  }

  public Boolean getTimePerformanceGood() {
    return timePerformanceGood;
  }

  public Boolean getMileagePerformanceGood() {
    return mileagePerformanceGood;
  }

  /**
   * Leave the id unset on new instances so the identity column can generate it.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public void setPilotId(Long pilotId) {
    this.pilotId = pilotId;
  }

  public void setActivityId(Long activityId) {
    this.activityId = activityId;
  }

  public void setDistance(Double distance) {
    this.distance = distance;
  }

  public void setMileage(Double mileage) {
    this.mileage = mileage;
  }

  public void setDistanceActual(Double distanceActual) {
    this.distanceActual = distanceActual;
  }

  public void setMileageActual(Double mileageActual) {
    this.mileageActual = mileageActual;
  }

  public void setVehicleNumber(String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setVehicleType(VehicleType vehicleType) {
    this.vehicleType = vehicleType;
  }

  public void setCommodityNature(CommodityNature commodityNature) {
    this.commodityNature = commodityNature;
  }

  /**
   * Null is accepted here as well as true or false, and it is written to the column unchanged.
   */
  public void setTimePerformanceGood(Boolean timePerformanceGood) {
    this.timePerformanceGood = timePerformanceGood;
  }

  public void setMileagePerformanceGood(Boolean mileagePerformanceGood) {
    this.mileagePerformanceGood = mileagePerformanceGood;
  }

}
