/*
 * JPA entity for one row of the pilot_trip_history table. Each row holds a pilot, duty, trip and
 * activity id, a vehicle number, credit and debit points and a transaction type. It also holds
 * actual and manual start and end times, with the source of each actual time, several distance and
 * mileage figures, and a from and a to location. Hibernate Envers audits the entity, so each
 * insert, update or delete is also kept as a revision. Callers fill the row through the setters,
 * and only the id comes from the database. compareTo gives a natural order that groups rows by
 * trip and then by id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;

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

@Entity
@Table(name = "pilot_trip_history")
@Audited
public class PilotTripHistory extends AbstractEntity implements Comparable<PilotTripHistory> {

  /**
   * IDENTITY makes the database assign the key on insert, so a new instance has a null id until it
   * is persisted and flushed; compareTo unboxes this field and throws NullPointerException for
   * such unsaved rows.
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
   * Primitive int with a default of 0, so unlike the boxed columns these are never null; a row
   * that sets neither point field stores zero credit and zero debit.
   */
  @Column(name = "credit_points")
  private int creditPoints = 0;

  @Column(name = "debit_points")
  private int debitPoints = 0;

  /**
   * Stored as the constant's name rather than its ordinal, so reordering PilotDutyTransactionType
   * keeps old rows valid, while rows holding a renamed constant's old name no longer map to any
   * value.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "transaction_type")
  private PilotDutyTransactionType transactionType;

  /**
   * The fields are called actual but map to the start_time and end_time columns; the manual times
   * below have their own columns, so both values of a time are kept side by side.
   */
  @Column(name = "start_time")
  private DateTime actualStartTime;

  @Column(name = "end_time")
  private DateTime actualEndTime;

  @Column(name = "manual_start_time")
  private DateTime manualStartTime;

  @Column(name = "manual_end_time")
  private DateTime manualEndTime;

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
   * Records where each actual time came from, stored by name in start_time_source and
   * end_time_source.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "start_time_source")
  private HistoryTriggerSource actualStartTimeSource;

  @Enumerated(EnumType.STRING)
  @Column(name = "end_time_source")
  private HistoryTriggerSource actualEndTimeSource;

  /**
   * JPQL and derived queries must use the property names startVehcileTrackingNodeId and
   * endVehcileTrackingNodeId as written, while the columns are start_vehicle_tracking_node_id and
   * end_vehicle_tracking_node_id.
   */
  @Column(name = "start_vehicle_tracking_node_id")
  private Long startVehcileTrackingNodeId;

  @Column(name = "end_vehicle_tracking_node_id")
  private Long endVehcileTrackingNodeId;

  @Column(name = "estimated_tat")
  private Long estimatedTat;

  /**
   * The from and to locations each carry an id, a NodeType stored by name, and a latitude and
   * longitude; all are boxed and may be null.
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
   * Persisted by name in transaction_type, so the spelling of each constant is part of the stored
   * data.
   */
  public enum PilotDutyTransactionType {
    ON_TRIP_DRIVING, ON_TRIP_WAITING, WAITING_AT_CWH
  }

  /**
   * Sorting puts rows of the same trip together and, within a trip, in ascending id order. For
   * trips 5 and 7 the first branch returns 5 - 7 = -2, placing trip 5 first; for one trip with ids
   * 10 and 12 it returns -1. Both rows need a non-null pilotTripId and id, or this throws
   * NullPointerException.
   */
  @Override
  public int compareTo(PilotTripHistory tripHistory) {
    // equals compares the boxed values; == on two Long objects would compare references and could
    // report equal trip ids as different.
    if (!pilotTripId.equals(tripHistory.getPilotTripId())) {
      return (int) (pilotTripId - tripHistory.getPilotTripId());
    }

    // Same trip, so the id decides, and 0 is returned only when both rows carry the same id.
    if (id > tripHistory.getId()) {
      return 1;
    } else if (id < tripHistory.getId()) {
      return -1;
    } else {
      return 0;
    }
  }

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

  public DateTime getActualStartTime() {
    return actualStartTime;
  }

  public DateTime getActualEndTime() {
    return actualEndTime;
  }

  public DateTime getManualStartTime() {
    return manualStartTime;
  }

  public DateTime getManualEndTime() {
    return manualEndTime;
  }

  public Double getDistance() {
    return distance;
  }

  public Double getGpsDistance() {
    return gpsDistance;
  }

  public Double getActualDistance() {
    return actualDistance;
  }

  public Double getMileage() {
    return mileage;
  }

  public Double getActualMileage() {
    return actualMileage;
  }

  public HistoryTriggerSource getActualStartTimeSource() {
    return actualStartTimeSource;
  }

  public HistoryTriggerSource getActualEndTimeSource() {
    return actualEndTimeSource;
  }

  public Long getStartVehcileTrackingNodeId() {
    return startVehcileTrackingNodeId;
  }

  public Long getEndVehcileTrackingNodeId() {
    return endVehcileTrackingNodeId;
  }

  public Long getEstimatedTat() {
    return estimatedTat;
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

  /**
   * Any int is accepted here, including negative values; nothing in this class checks the range of
   * the points.
   */
  public void setCreditPoints(int creditPoints) {
    this.creditPoints = creditPoints;
  }

  public void setDebitPoints(int debitPoints) {
    this.debitPoints = debitPoints;
  }

  public void setTransactionType(PilotDutyTransactionType transactionType) {
    this.transactionType = transactionType;
  }

  /**
   * Setting a time leaves its source field untouched, so callers that record an actual time set
   * actualStartTimeSource or actualEndTimeSource themselves.
   */
  public void setActualStartTime(DateTime actualStartTime) {
    this.actualStartTime = actualStartTime;
  }

  public void setActualEndTime(DateTime actualEndTime) {
    this.actualEndTime = actualEndTime;
  }

  public void setManualStartTime(DateTime manualStartTime) {
    this.manualStartTime = manualStartTime;
  }

  public void setManualEndTime(DateTime manualEndTime) {
    this.manualEndTime = manualEndTime;
  }

  public void setDistance(Double distance) {
    this.distance = distance;
  }

  public void setGpsDistance(Double gpsDistance) {
    this.gpsDistance = gpsDistance;
  }

  public void setActualDistance(Double actualDistance) {
    this.actualDistance = actualDistance;
  }

  public void setMileage(Double mileage) {
    this.mileage = mileage;
  }

  public void setActualMileage(Double actualMileage) {
    this.actualMileage = actualMileage;
  }

  public void setActualStartTimeSource(HistoryTriggerSource actualStartTimeSource) {
    this.actualStartTimeSource = actualStartTimeSource;
  }

  public void setActualEndTimeSource(HistoryTriggerSource actualEndTimeSource) {
    this.actualEndTimeSource = actualEndTimeSource;
  }

  public void setStartVehcileTrackingNodeId(Long startVehcileTrackingNodeId) {
    this.startVehcileTrackingNodeId = startVehcileTrackingNodeId;
  }

  public void setEndVehcileTrackingNodeId(Long endVehcileTrackingNodeId) {
    this.endVehcileTrackingNodeId = endVehcileTrackingNodeId;
  }

  public void setEstimatedTat(Long estimatedTat) {
    this.estimatedTat = estimatedTat;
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
   * Lists each field declared in this class through its getter, in declaration order; null values
   * print as null, and DateTime values use their own toString form.
   */
  @Override
  public String toString() {
    return "PilotTripHistory(id=" + this.getId() + ", pilotId=" + this.getPilotId() + ", dutyId="
        + this.getDutyId() + ", pilotTripId=" + this.getPilotTripId() + ", activityId="
        + this.getActivityId() + ", vehicleNumber=" + this.getVehicleNumber() + ", creditPoints="
        + this.getCreditPoints() + ", debitPoints=" + this.getDebitPoints() + ", transactionType="
        + this.getTransactionType() + ", actualStartTime=" + this.getActualStartTime()
        + ", actualEndTime=" + this.getActualEndTime() + ", manualStartTime="
        + this.getManualStartTime() + ", manualEndTime=" + this.getManualEndTime() + ", distance="
        + this.getDistance() + ", gpsDistance=" + this.getGpsDistance() + ", actualDistance="
        + this.getActualDistance() + ", mileage=" + this.getMileage() + ", actualMileage="
        + this.getActualMileage() + ", actualStartTimeSource=" + this.getActualStartTimeSource()
        + ", actualEndTimeSource=" + this.getActualEndTimeSource() + ", startVehcileTrackingNodeId="
        + this.getStartVehcileTrackingNodeId() + ", endVehcileTrackingNodeId="
        + this.getEndVehcileTrackingNodeId() + ", estimatedTat=" + this.getEstimatedTat()
        + ", fromLocationId=" + this.getFromLocationId() + ", fromLocationType="
        + this.getFromLocationType() + ", fromLocationLat=" + this.getFromLocationLat()
        + ", fromLocationLng=" + this.getFromLocationLng() + ", toLocationId="
        + this.getToLocationId() + ", toLocationType=" + this.getToLocationType()
        + ", toLocationLat=" + this.getToLocationLat() + ", toLocationLng="
        + this.getToLocationLng() + ")";
  }

}
