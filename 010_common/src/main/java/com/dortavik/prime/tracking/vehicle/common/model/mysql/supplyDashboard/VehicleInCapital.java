/*
 * Maps a table named Vehicle to a second vehicle record keyed by vehicle number, adding a
 * free-text type, a container flag, document-block and fast-tag flags and a creation date. It
 * shares the VehicleTypeSD enum with the supplyDashboard Vehicle entity and, unlike that class, is
 * Serializable.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.supplyDashboard;

import com.dortavik.prime.tracking.vehicle.common.enums.supplyDashboard.VehicleTypeSD;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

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
@ToString
@Table(name = "`Vehicle`")
@Getter
@Setter
public class VehicleInCapital implements Serializable {

  private static final long serialVersionUID = 7423665792687031461L;
  /**
   * Assigned by the caller; nothing generates this key.
   */
  @Id
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "model")
  private String model;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "owner")
  private String owner;

  @Column(name = "type")
  private String type;

  @Column(name = "created_by")
  private String createdBy;

  @Column(name = "updated_by")
  private String updatedBy;

  private Boolean container;

  /**
   * The column name is camel-case as written, unlike the snake-case is_up_registered used by the
   * other vehicle entity.
   */
  @Column(name = "isUPRegistered")
  private Boolean isUPRegistered;

  /**
   * Stored by constant name, so renaming a VehicleTypeSD constant breaks reading existing rows.
   */
  @Column(name = "vehicle_type")
  @Enumerated(EnumType.STRING)
  private VehicleTypeSD vehicleType;

  @Column(name = "chassis_number")
  private String chassisNumber;

  @Column(name = "engine_number")
  private String engineNumber;

  @Column(name = "last_updated_on")
  private Timestamp lastUpdatedOn;

  @Column(name = "created_on")
  private Date createdOn;

  /**
   * Both flags are nullable Boolean wrappers, so a null must be handled before unboxing.
   */
  @Column(name = "is_document_blocked")
  private Boolean isDocumentBlocked;

  @Column(name = "is_fast_tag_working")
  private Boolean isFastTagWorking;
}
