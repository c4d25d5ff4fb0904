/*
 * Maps one row of pilot_trip_history as an audited JPA entity. Each row ties a pilot, a duty, a
 * trip and an activity to credit and debit points, a transaction type, actual and manual start and
 * end times with their trigger sources, several distances and mileages, and from and to locations
 * with coordinates. compareTo sorts entries by trip id and then by row id, which groups a trip's
 * entries together in ascending id order. The nested PilotDutyTransactionType enum supplies the
 * values stored by name in transaction_type.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

/**
 * The natural order from compareTo is what sorted collections and Collections.sort use. Two
 * entries with the same pilotTripId and id compare as 0, so a TreeSet keeps only one of them.
 */
@Entity
@Table(name = "pilot_trip_history")
@Audited
public class PilotTripHistory extends AbstractEntity implements Comparable<PilotTripHistory> {

  private static final long serialVersionUID = 1654060144679L;

  /**
   * The database assigns this key on insert, so it is null until the entity is persisted.
   * compareTo unboxes it, so unsaved entries cannot be compared with one another once their trip
   * ids match.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "duty_id")
  private Long dutyId;

  /**
   * This is the primary sort key in compareTo and must be non-null on any entry that takes part in
   * a comparison.
   */
  @Column(name = "pilot_trip_id")
  private Long pilotTripId;

  @Column(name = "activity_id")
  private Long activityId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Credit and debit points are kept as two non-negative-by-default counters starting at 0 rather
   * than one signed amount, so a single entry can record either or both.
   */
  @Column(name = "credit_points")
  private int creditPoints = 0;

  @Column(name = "debit_points")
  private int debitPoints = 0;

  /**
   * Stored by constant name; renaming a PilotDutyTransactionType constant leaves rows written
   * under the old name unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "transaction_type")
  private PilotDutyTransactionType transactionType;

  /**
   * The field names differ from the start_time and end_time columns. JPQL must use actualStartTime
   * and actualEndTime, while native SQL uses the column names.
   */
  @Column(name = "start_time")
  private DateTime actualStartTime;

  @Column(name = "end_time")
  private DateTime actualEndTime;

  @Column(name = "manual_start_time")
  private DateTime manualStartTime;

  @Column(name = "manual_end_time")
  private DateTime manualEndTime;

  /**
   * The distance, gpsDistance and actualDistance values are stored independently; nothing in this
   * class derives one from another or keeps them consistent.
   */
  @Column(name = "distance")
  private Double distance;

  @Column(name = "gps_distance")
  private Double gpsDistance;

  @Column(name = "actual_distance")
  private Double actualDistance;

  @Column(name = "mileage")
  private Double mileage;

  @Column(name = "actual_mileage")
  private Double actualMileage;

  /**
   * The start time and end time each record their own HistoryTriggerSource, stored by name, so the
   * two times can come from different sources.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "start_time_source")
  private HistoryTriggerSource actualStartTimeSource;

  @Enumerated(EnumType.STRING)
  @Column(name = "end_time_source")
  private HistoryTriggerSource actualEndTimeSource;

  /**
   * JPQL must use startVehcileTrackingNodeId and endVehcileTrackingNodeId exactly as spelled in
   * the fields, while the columns are named start_vehicle_tracking_node_id and
   * end_vehicle_tracking_node_id.
   */
  @Column(name = "start_vehicle_tracking_node_id")
  private Long startVehcileTrackingNodeId;

  @Column(name = "end_vehicle_tracking_node_id")
  private Long endVehcileTrackingNodeId;

  @Column(name = "estimated_tat")
  private Long estimatedTat;

  /**
   * The from and to locations each keep an id, a type and coordinates in this row, so the entry
   * holds its positions without needing the referenced node to be looked up.
   */
  @Column(name = "from_location_id")
  private Long fromLocationId;

  @Enumerated(EnumType.STRING)
  @Column(name = "from_location_type")
  private NodeType fromLocationType;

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

  /**
   * Orders entries first by pilotTripId and then by id. Long.equals compares values, whereas == on
   * boxed Longs would compare references. If this entry's pilotTripId is null, the equals call
   * throws a NullPointerException. If only the argument's is null, equals returns false and the
   * subtraction then throws while unboxing it.
   */
  @Override
  public int compareTo(PilotTripHistory tripHistory) {
    if (!this.pilotTripId.equals(tripHistory.getPilotTripId())) {
      // Returns the difference of the trip ids narrowed to int. For example, trip 7 against trip 3
      // gives 4, so trip 7 sorts after trip 3.
      return (int) (this.pilotTripId - tripHistory.getPilotTripId());
    } else {
      // Compares the row ids by unboxing them, so a null id on either side throws. For example,
      // ids 10 and 12 on trip 5 give -1, and equal ids give 0.
      if (this.id > tripHistory.getId()) return 1;
      else if (this.id < tripHistory.getId()) return -1;
      else return 0;
    }
  }

  public Long getId() {
    return this.id;
  }

  public Long getPilotId() {
    return this.pilotId;
  }

  public Long getDutyId() {
    return this.dutyId;
  }

  public Long getPilotTripId() {
    return this.pilotTripId;
  }

  public Long getActivityId() {
    return this.activityId;
  }

  public String getVehicleNumber() {
    return this.vehicleNumber;
  }

  public int getCreditPoints() {
    return this.creditPoints;
  }

  public int getDebitPoints() {
    return this.debitPoints;
  }

  public PilotDutyTransactionType getTransactionType() {
    return this.transactionType;
  }

  public DateTime getActualStartTime() {
    return this.actualStartTime;
  }

  public DateTime getActualEndTime() {
    return this.actualEndTime;
  }

  public DateTime getManualStartTime() {
    return this.manualStartTime;
  }

  public DateTime getManualEndTime() {
    return this.manualEndTime;
  }

  public Double getDistance() {
    return this.distance;
  }

  public Double getGpsDistance() {
    return this.gpsDistance;
  }

  public Double getActualDistance() {
    return this.actualDistance;
  }

  public Double getMileage() {
    return this.mileage;
  }

  public Double getActualMileage() {
    return this.actualMileage;
  }

  public HistoryTriggerSource getActualStartTimeSource() {
    return this.actualStartTimeSource;
  }

  public HistoryTriggerSource getActualEndTimeSource() {
    return this.actualEndTimeSource;
  }

  public Long getStartVehcileTrackingNodeId() {
    return this.startVehcileTrackingNodeId;
  }

  public Long getEndVehcileTrackingNodeId() {
    return this.endVehcileTrackingNodeId;
  }

  public Long getEstimatedTat() {
    return this.estimatedTat;
  }

  public Long getFromLocationId() {
    return this.fromLocationId;
  }

  public NodeType getFromLocationType() {
    return this.fromLocationType;
  }

  public Double getFromLocationLat() {
    return this.fromLocationLat;
  }

  public Double getFromLocationLng() {
    return this.fromLocationLng;
  }

  public Long getToLocationId() {
    return this.toLocationId;
  }

  public NodeType getToLocationType() {
    return this.toLocationType;
  }

  public Double getToLocationLat() {
    return this.toLocationLat;
  }

  public Double getToLocationLng() {
    return this.toLocationLng;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setPilotId(final Long pilotId) {
    this.pilotId = pilotId;
  }

  public void setDutyId(final Long dutyId) {
    this.dutyId = dutyId;
  }

  public void setPilotTripId(final Long pilotTripId) {
    this.pilotTripId = pilotTripId;
  }

  public void setActivityId(final Long activityId) {
    this.activityId = activityId;
  }

  public void setVehicleNumber(final String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  /**
   * Takes a primitive, as does setDebitPoints, so neither points column can be set to null through
   * these setters.
   */
  public void setCreditPoints(final int creditPoints) {
    this.creditPoints = creditPoints;
  }

  public void setDebitPoints(final int debitPoints) {
    this.debitPoints = debitPoints;
  }

  public void setTransactionType(final PilotDutyTransactionType transactionType) {
    this.transactionType = transactionType;
  }

  public void setActualStartTime(final DateTime actualStartTime) {
    this.actualStartTime = actualStartTime;
  }

  public void setActualEndTime(final DateTime actualEndTime) {
    this.actualEndTime = actualEndTime;
  }

  public void setManualStartTime(final DateTime manualStartTime) {
    this.manualStartTime = manualStartTime;
  }

  public void setManualEndTime(final DateTime manualEndTime) {
    this.manualEndTime = manualEndTime;
  }

  public void setDistance(final Double distance) {
    this.distance = distance;
  }

  public void setGpsDistance(final Double gpsDistance) {
    this.gpsDistance = gpsDistance;
  }

  public void setActualDistance(final Double actualDistance) {
    this.actualDistance = actualDistance;
  }

  public void setMileage(final Double mileage) {
    this.mileage = mileage;
  }

  public void setActualMileage(final Double actualMileage) {
    this.actualMileage = actualMileage;
  }

  public void setActualStartTimeSource(final HistoryTriggerSource actualStartTimeSource) {
    this.actualStartTimeSource = actualStartTimeSource;
  }

  public void setActualEndTimeSource(final HistoryTriggerSource actualEndTimeSource) {
    this.actualEndTimeSource = actualEndTimeSource;
  }

  public void setStartVehcileTrackingNodeId(final Long startVehcileTrackingNodeId) {
    this.startVehcileTrackingNodeId = startVehcileTrackingNodeId;
  }

  public void setEndVehcileTrackingNodeId(final Long endVehcileTrackingNodeId) {
    this.endVehcileTrackingNodeId = endVehcileTrackingNodeId;
  }

  public void setEstimatedTat(final Long estimatedTat) {
    this.estimatedTat = estimatedTat;
  }

  public void setFromLocationId(final Long fromLocationId) {
    this.fromLocationId = fromLocationId;
  }

  public void setFromLocationType(final NodeType fromLocationType) {
    this.fromLocationType = fromLocationType;
  }

  public void setFromLocationLat(final Double fromLocationLat) {
    this.fromLocationLat = fromLocationLat;
  }

  public void setFromLocationLng(final Double fromLocationLng) {
    this.fromLocationLng = fromLocationLng;
  }

  public void setToLocationId(final Long toLocationId) {
    this.toLocationId = toLocationId;
  }

  public void setToLocationType(final NodeType toLocationType) {
    this.toLocationType = toLocationType;
  }

  public void setToLocationLat(final Double toLocationLat) {
    this.toLocationLat = toLocationLat;
  }

  public void setToLocationLng(final Double toLocationLng) {
    this.toLocationLng = toLocationLng;
  }

  /**
   * Prints every persisted field through its getter; null fields appear as "null" and enums appear
   * by name.
   */
  @Override
  public String toString() {
    return "PilotTripHistory(id="
        + this.getId()
        + ", pilotId="
        + this.getPilotId()
        + ", dutyId="
        + this.getDutyId()
        + ", pilotTripId="
        + this.getPilotTripId()
        + ", activityId="
        + this.getActivityId()
        + ", vehicleNumber="
        + this.getVehicleNumber()
        + ", creditPoints="
        + this.getCreditPoints()
        + ", debitPoints="
        + this.getDebitPoints()
        + ", transactionType="
        + this.getTransactionType()
        + ", actualStartTime="
        + this.getActualStartTime()
        + ", actualEndTime="
        + this.getActualEndTime()
        + ", manualStartTime="
        + this.getManualStartTime()
        + ", manualEndTime="
        + this.getManualEndTime()
        + ", distance="
        + this.getDistance()
        + ", gpsDistance="
        + this.getGpsDistance()
        + ", actualDistance="
        + this.getActualDistance()
        + ", mileage="
        + this.getMileage()
        + ", actualMileage="
        + this.getActualMileage()
        + ", actualStartTimeSource="
        + this.getActualStartTimeSource()
        + ", actualEndTimeSource="
        + this.getActualEndTimeSource()
        + ", startVehcileTrackingNodeId="
        + this.getStartVehcileTrackingNodeId()
        + ", endVehcileTrackingNodeId="
        + this.getEndVehcileTrackingNodeId()
        + ", estimatedTat="
        + this.getEstimatedTat()
        + ", fromLocationId="
        + this.getFromLocationId()
        + ", fromLocationType="
        + this.getFromLocationType()
        + ", fromLocationLat="
        + this.getFromLocationLat()
        + ", fromLocationLng="
        + this.getFromLocationLng()
        + ", toLocationId="
        + this.getToLocationId()
        + ", toLocationType="
        + this.getToLocationType()
        + ", toLocationLat="
        + this.getToLocationLat()
        + ", toLocationLng="
        + this.getToLocationLng()
        + ")";
  }

  /**
   * These three constants are the only values written to transaction_type. Each is stored by its
   * name, so renaming a constant breaks the reading of rows already saved under the old name.
   */
  public enum PilotDutyTransactionType {
    ON_TRIP_DRIVING,
    ON_TRIP_WAITING,
    WAITING_AT_CWH
  }
}
