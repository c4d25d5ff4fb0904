/*
 * JPA entity mapping one row of table hub2hub_toll_expenses_v3. Each row holds an expense amount
 * keyed by source and destination hub codes, route, vehicle type, expense type, validity period
 * and validity target. Every enum column is stored by constant name. Renaming a constant therefore
 * breaks reading existing rows, while reordering constants does not. Values enter only through the
 * setters or the all-fields constructor, and none of them is validated or checked here.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.enums.ExpenseType;
import com.dortavik.prime.tracking.vehicle.common.enums.RouteType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityTargetType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityType;

import java.beans.ConstructorProperties;
import java.io.Serializable;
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
@Table(name = "hub2hub_toll_expenses_v3")
public class TollExpense implements Serializable{

  /**
   * The field is named tollType but holds any ExpenseType, including reimbursement and
   * non-hub-to-hub kinds. It is stored as a name such as "H2H_NORMAL_TOLL".
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "toll_type")
  protected ExpenseType tollType;

  @Enumerated(EnumType.STRING)
  @Column(name = "validity")
  protected TollValidityType tollValidity;

  @Enumerated(EnumType.STRING)
  @Column(name = "route_type")
  protected RouteType routeType;

  @Enumerated(EnumType.STRING)
  @Column(name = "vehicle_type")
  protected VehicleType vehicleType;

  /**
   * The database assigns this value on insert through an identity column, so a new entity's id
   * stays null until that insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "src_hub_code")
  private String sourceHubCode;

  @Column(name = "dest_hub_code")
  private String destinationHubCode;

  /**
   * Works together with tollValidityTargetCode. This field says what kind of target the code
   * names, such as STATE or CITY.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "toll_validity_target_type")
  private TollValidityTargetType tollValidityTargetType;

  @Column(name = "toll_validity_target_code")
  private String tollValidityTargetCode;

  @Column(name = "route_name")
  private String routeName;

  @Column(name = "h2h_path_code")
  private String h2h_path_code;

  /**
   * A boxed Integer, so it can be null. It holds whole units only.
   */
  @Column(name = "amount")
  private Integer amount;

  /**
   * The columnDefinition only shapes schema generation. At runtime the java.util.Date is read and
   * written as an ordinary temporal column.
   */
  @Column(name = "insert_timestamp", columnDefinition = "DateTime")
  private Date insertTimestamp;

  /**
   * A primitive int, so an instance built with the no-arg constructor starts at 0 until
   * setIsActive is called.
   */
  @Column(name = "is_active")
  private int isActive;

  @Column(name = "delete_timestamp", columnDefinition = "DateTime")
  private Date deleteTimestamp;

  public ExpenseType getTollType() {
    return tollType;
  }

  public TollValidityType getTollValidity() {
    return tollValidity;
  }

  public RouteType getRouteType() {
    return routeType;
  }

  public VehicleType getVehicleType() {
    return vehicleType;
  }

  public Long getId() {
    return id;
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

  public String getRouteName() {
    return routeName;
  }

  public String getH2h_path_code() {
    return h2h_path_code;
  }

  public Integer getAmount() {
    return amount;
  }

  /**
   * Returns the stored Date object itself, so a caller that mutates it changes this entity.
   */
  public Date getInsertTimestamp() {
    return insertTimestamp;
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

  public void setTollValidity(TollValidityType tollValidity) {
    this.tollValidity = tollValidity;
  }

  public void setRouteType(RouteType routeType) {
    this.routeType = routeType;
  }

  public void setVehicleType(VehicleType vehicleType) {
    this.vehicleType = vehicleType;
  }

  public void setId(Long id) {
    this.id = id;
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

  public void setRouteName(String routeName) {
    this.routeName = routeName;
  }

  public void setH2h_path_code(String h2h_path_code) {
    this.h2h_path_code = h2h_path_code;
  }

  public void setAmount(Integer amount) {
    this.amount = amount;
  }

  public void setInsertTimestamp(Date insertTimestamp) {
    this.insertTimestamp = insertTimestamp;
  }

  public void setIsActive(int isActive) {
    this.isActive = isActive;
  }

  public void setDeleteTimestamp(Date deleteTimestamp) {
    this.deleteTimestamp = deleteTimestamp;
  }

  /**
   * JPA uses this no-arg constructor to build instances before filling their fields from a loaded
   * row.
   */
  public TollExpense() {

  }

  /**
   * The names are matched to the parameters by position. Tools that bind by constructor, such as
   * JSON mappers, rely on this order, so reordering the parameters requires reordering the list
   * too.
   */
  @ConstructorProperties({"tollType", "tollValidity", "routeType", "vehicleType", "id",
      "sourceHubCode", "destinationHubCode", "tollValidityTargetType", "tollValidityTargetCode",
      "routeName", "h2h_path_code", "amount", "insertTimestamp", "isActive", "deleteTimestamp"})
  public TollExpense(ExpenseType tollType, TollValidityType tollValidity, RouteType routeType,
      VehicleType vehicleType, Long id, String sourceHubCode, String destinationHubCode,
      TollValidityTargetType tollValidityTargetType, String tollValidityTargetCode,
      String routeName, String h2h_path_code, Integer amount, Date insertTimestamp, int isActive,
      Date deleteTimestamp) {
    // Plain reference assignment with no checks. Null is accepted everywhere except isActive, and
    // the caller's Date objects are shared rather than copied.
    this.tollType = tollType;
    this.tollValidity = tollValidity;
    this.routeType = routeType;
    this.vehicleType = vehicleType;
    this.id = id;
    this.sourceHubCode = sourceHubCode;
    this.destinationHubCode = destinationHubCode;
    this.tollValidityTargetType = tollValidityTargetType;
    this.tollValidityTargetCode = tollValidityTargetCode;
    this.routeName = routeName;
    this.h2h_path_code = h2h_path_code;
    this.amount = amount;
    this.insertTimestamp = insertTimestamp;
    this.isActive = isActive;
    this.deleteTimestamp = deleteTimestamp;
  }
}
