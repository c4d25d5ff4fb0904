/*
 * Maps a row of vehicle_toll_validity_v2, which ties a vehicle and a source and destination hub
 * pair to a toll type, a target (type plus code) and an expiry time. A new instance starts active,
 * with its insert time set to now. The copy constructor carries over the validity fields, the
 * active flag and the insert time, but leaves id and delete time null. Persisting a copy therefore
 * inserts a new row instead of changing the source. No constructor sets the delete timestamp; only
 * its setter does.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.vehicle.common.enums.ExpenseType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityTargetType;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vehicle_toll_validity_v2")
public class VehicleTollValidity implements Serializable {
  /**
   * Generated by the provider's AUTO strategy, so the id stays null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private BigInteger id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "src_hub_code")
  private String sourceHubCode;

  @Column(name = "dest_hub_code")
  private String destinationHubCode;

  @Enumerated(EnumType.STRING)
  @Column(name = "toll_type")
  protected ExpenseType tollType;

  @Enumerated(EnumType.STRING)
  @Column(name = "toll_validity_target_type")
  private TollValidityTargetType tollValidityTargetType;

  @Column(name = "toll_validity_target_code")
  private String tollValidityTargetCode;

  /**
   * columnDefinition only affects schema generation. It names the SQL type DateTime for this
   * column and the two other timestamp columns.
   */
  @Column(name = "insert_timestamp", columnDefinition = "DateTime")
  private Date insertTimestamp;

  @Column(name = "expire_timestamp", columnDefinition = "DateTime")
  private Date expireTimestamp;

  /**
   * An int flag where 1 means active. The no-argument constructor sets it, and the seven-argument
   * constructor inherits it through this().
   */
  @Column(name = "is_active")
  private int isActive;

  @Column(name = "delete_timestamp", columnDefinition = "DateTime")
  private Date deleteTimestamp;

  /**
   * JPA also calls this constructor when loading a row. Because mapping is on fields, the stored
   * values then replace both defaults.
   */
  public VehicleTollValidity() {
    this.isActive = 1;
    this.insertTimestamp = new Date();
  }

  public VehicleTollValidity(String vehicleNumber, String sourceHubCode, String destinationHubCode,
      ExpenseType tollType, Date expireTimestamp, TollValidityTargetType tollValidityTargetType,
      String tollValidityTargetCode) {
    // Must come first so that the active flag and insert time are applied before the given values
    // are set.
    this();
    this.vehicleNumber = vehicleNumber;
    this.sourceHubCode = sourceHubCode;
    this.destinationHubCode = destinationHubCode;
    this.tollType = tollType;
    this.expireTimestamp = expireTimestamp;
    this.tollValidityTargetType = tollValidityTargetType;
    this.tollValidityTargetCode = tollValidityTargetCode;
  }

  /**
   * Does not call this(), so the active flag and insert time come from the source rather than the
   * defaults. For example, copying a record with isActive 0 and insert time T gives 0 and T, not 1
   * and now. The copy holds the same Date objects as the source, so changing one in place affects
   * both.
   */
  public VehicleTollValidity(VehicleTollValidity tollValidityNew) {
    this.vehicleNumber = tollValidityNew.getVehicleNumber();
    this.sourceHubCode = tollValidityNew.getSourceHubCode();
    this.destinationHubCode = tollValidityNew.getDestinationHubCode();
    this.tollType = tollValidityNew.getTollType();
    this.expireTimestamp = tollValidityNew.getExpireTimestamp();
    this.tollValidityTargetType = tollValidityNew.getTollValidityTargetType();
    this.tollValidityTargetCode = tollValidityNew.getTollValidityTargetCode();
    this.isActive = tollValidityNew.getIsActive();
    this.insertTimestamp = tollValidityNew.getInsertTimestamp();
  }

  public ExpenseType getTollType() {
    return tollType;
  }

  public BigInteger getId() {
    return id;
  }

  public String getVehicleNumber() {
    return vehicleNumber;
  }

  public String getSourceHubCode() {
    return sourceHubCode;
  }

  public String getDestinationHubCode() {
    return destinationHubCode;
  }

  public TollValidityTargetType getTollValidityTargetType() {
    return tollValidityTargetType;
  }

  public String getTollValidityTargetCode() {
    return tollValidityTargetCode;
  }

  public Date getInsertTimestamp() {
    return insertTimestamp;
  }

  public Date getExpireTimestamp() {
    return expireTimestamp;
  }

  public int getIsActive() {
    return isActive;
  }

  public Date getDeleteTimestamp() {
    return deleteTimestamp;
  }

  public void setTollType(ExpenseType tollType) {
    this.tollType = tollType;
  }

  public void setId(BigInteger id) {
    this.id = id;
  }

  public void setVehicleNumber(String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setSourceHubCode(String sourceHubCode) {
    this.sourceHubCode = sourceHubCode;
  }

  public void setDestinationHubCode(String destinationHubCode) {
    this.destinationHubCode = destinationHubCode;
  }

  public void setTollValidityTargetType(TollValidityTargetType tollValidityTargetType) {
    this.tollValidityTargetType = tollValidityTargetType;
  }

  public void setTollValidityTargetCode(String tollValidityTargetCode) {
    this.tollValidityTargetCode = tollValidityTargetCode;
  }

  public void setInsertTimestamp(Date insertTimestamp) {
    this.insertTimestamp = insertTimestamp;
  }

  public void setExpireTimestamp(Date expireTimestamp) {
    this.expireTimestamp = expireTimestamp;
  }

  public void setIsActive(int isActive) {
    this.isActive = isActive;
  }

  public void setDeleteTimestamp(Date deleteTimestamp) {
    this.deleteTimestamp = deleteTimestamp;
  }
}
