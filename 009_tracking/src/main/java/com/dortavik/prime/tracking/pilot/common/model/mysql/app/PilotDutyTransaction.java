/*
 * Maps one row of the pilot_duty_points table: a span of a pilot's duty tied to a duty, trip,
 * activity and vehicle. Each row holds the points it credits or debits, its start and end times,
 * distance and mileage, and the tracking nodes and locations it runs between. Fields are plain
 * state set and read through getters and setters with no checks, so any consistency between them,
 * such as end after start, rests on the callers. The repository reads rows back per pilot, latest
 * by start time, or per trip, filtered on the active flag the entity inherits.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_duty_points")
public class PilotDutyTransaction extends AbstractEntity {

  /**
   * The database fills this on insert (IDENTITY), so it stays null on a new instance until the row
   * is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "duty_id")
  private Long dutyId;

  @Column(name = "pilot_trip_id")
  private Long pilotTripId;

  @Column(name = "activity_id")
  private Long activityId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * A primitive defaulting to 0, so an unset value is stored as 0 and never null; nothing here
   * stops a row from carrying both credit and debit points, or negative values.
   */
  @Column(name = "credit_points")
  private int creditPoints = 0;

  @Column(name = "debit_points")
  private int debitPoints = 0;

  /**
   * Stored as the constant's name, so renaming a PilotDutyTransactionType constant leaves existing
   * rows unreadable, while reordering constants does not affect them.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "transaction_type")
  private PilotDutyTransactionType transactionType;

  /**
   * This is the field the repository sorts on, newest first, to find a pilot's latest transaction
   * of given types.
   */
  @Column(name = "start_time")
  private DateTime startTime;

  @Column(name = "end_time")
  private DateTime endTime;

  /**
   * Boxed Double, so null means no value was recorded, which differs from a stored 0.0; the same
   * holds for mileage.
   */
  @Column(name = "distance")
  private Double distance;

  @Column(name = "mileage")
  private Double mileage;

  /**
   * Kept as a bare id with no mapped relation, so nothing here loads or checks the tracking node;
   * the end node below works the same way.
   */
  @Column(name = "start_vehicle_tracking_node_id")
  private Long startVehcileTrackingNodeId;

  @Column(name = "end_vehicle_tracking_node_id")
  private Long endVehcileTrackingNodeId;

  @Column(name = "from_location_id")
  private Long fromLocationId;

  /**
   * Stored by name like the transaction type, so NodeType constants must keep their names for rows
   * already written.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "from_location_type")
  private NodeType fromLocationType;

  /**
   * Coordinates are kept on the row beside the location id, so the position is recorded even
   * without loading the location; either may be null.
   */
  @Column(name = "from_location_lat")
  private Double fromLocationLat;

  @Column(name = "from_location_lng")
  private Double fromLocationLng;

  @Column(name = "to_location_id")
  private Long toLocationId;

  @Enumerated(EnumType.STRING)
  @Column(name = "to_location_type")
  private NodeType toLocationType;

  @Column(name = "to_location_lat")
  private Double toLocationLat;

  @Column(name = "to_location_lng")
  private Double toLocationLng;

  public Long getId() {
    return id;
  }

  public Long getPilotId() {
    return pilotId;
  }

  public Long getDutyId() {
    return dutyId;
  }

  public Long getPilotTripId() {
    return pilotTripId;
  }

  public Long getActivityId() {
    return activityId;
  }

  public String getVehicleNumber() {
    return vehicleNumber;
  }

  public int getCreditPoints() {
    return creditPoints;
  }

  public int getDebitPoints() {
    return debitPoints;
  }

  public PilotDutyTransactionType getTransactionType() {
    return transactionType;
  }

  public DateTime getStartTime() {
    return startTime;
  }

  public DateTime getEndTime() {
    return endTime;
  }

  public Double getDistance() {
    return distance;
  }

  public Double getMileage() {
    return mileage;
  }

  public Long getStartVehcileTrackingNodeId() {
    return startVehcileTrackingNodeId;
  }

  public Long getEndVehcileTrackingNodeId() {
    return endVehcileTrackingNodeId;
  }

  public Long getFromLocationId() {
    return fromLocationId;
  }

  public NodeType getFromLocationType() {
    return fromLocationType;
  }

  public Double getFromLocationLat() {
    return fromLocationLat;
  }

  public Double getFromLocationLng() {
    return fromLocationLng;
  }

  public Long getToLocationId() {
    return toLocationId;
  }

  public NodeType getToLocationType() {
    return toLocationType;
  }

  public Double getToLocationLat() {
    return toLocationLat;
  }

  public Double getToLocationLng() {
    return toLocationLng;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setPilotId(Long pilotId) {
    this.pilotId = pilotId;
  }

  public void setDutyId(Long dutyId) {
    this.dutyId = dutyId;
  }

  public void setPilotTripId(Long pilotTripId) {
    this.pilotTripId = pilotTripId;
  }

  public void setActivityId(Long activityId) {
    this.activityId = activityId;
  }

  public void setVehicleNumber(String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setCreditPoints(int creditPoints) {
    this.creditPoints = creditPoints;
  }

  public void setDebitPoints(int debitPoints) {
    this.debitPoints = debitPoints;
  }

  public void setTransactionType(PilotDutyTransactionType transactionType) {
    this.transactionType = transactionType;
  }

  public void setStartTime(DateTime startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(DateTime endTime) {
    this.endTime = endTime;
  }

  public void setDistance(Double distance) {
    this.distance = distance;
  }

  public void setMileage(Double mileage) {
    this.mileage = mileage;
  }

  public void setStartVehcileTrackingNodeId(Long startVehcileTrackingNodeId) {
    this.startVehcileTrackingNodeId = startVehcileTrackingNodeId;
  }

  public void setEndVehcileTrackingNodeId(Long endVehcileTrackingNodeId) {
    this.endVehcileTrackingNodeId = endVehcileTrackingNodeId;
  }

  public void setFromLocationId(Long fromLocationId) {
    this.fromLocationId = fromLocationId;
  }

  public void setFromLocationType(NodeType fromLocationType) {
    this.fromLocationType = fromLocationType;
  }

  public void setFromLocationLat(Double fromLocationLat) {
    this.fromLocationLat = fromLocationLat;
  }

  public void setFromLocationLng(Double fromLocationLng) {
    this.fromLocationLng = fromLocationLng;
  }

  public void setToLocationId(Long toLocationId) {
    this.toLocationId = toLocationId;
  }

  public void setToLocationType(NodeType toLocationType) {
    this.toLocationType = toLocationType;
  }

  public void setToLocationLat(Double toLocationLat) {
    this.toLocationLat = toLocationLat;
  }

  public void setToLocationLng(Double toLocationLng) {
    this.toLocationLng = toLocationLng;
  }

  /**
   * Values are written by name into transaction_type, and the repository takes a list of them to
   * choose which kinds count when finding a pilot's latest transaction.
   */
  public enum PilotDutyTransactionType {
    ON_TRIP_DRIVING,
    ON_TRIP_WAITING,
    WAITING_AT_CWH
  }
}
