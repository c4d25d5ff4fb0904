/*
 * Maps one row of line_haul_trip_event_log, which records a vehicle change on a line-haul trip as
 * old and new vehicle strings, an event type and a timestamp. Rows are saved through
 * LineHaulTripEventLogRepository, and the database assigns the id on insert.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "line_haul_trip_event_log")
public class LineHaulTripEventLog {

  /**
   * With IDENTITY generation, the id stays null until the row is inserted, so getId on a freshly
   * built object returns null until it has been saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "line_haul_trip_id")
  private Long lineHaulTripId;

  @Column(name = "old_vehicle")
  private String oldVehicle;

  @Column(name = "new_vehicle")
  private String newVehicle;

  @Column(name = "event_type")
  private String eventType;

  @Column(name = "event_timestamp")
  private DateTime eventTimestamp;


  /**
   * Leaves id and eventType null, so the saved row has no event type unless setEventType is called
   * before saving.
   */
  public LineHaulTripEventLog(Long lineHaulTripId, String oldVehicle, String newVehicle,
      DateTime eventTimestamp) {
    this.lineHaulTripId = lineHaulTripId;
    this.oldVehicle = oldVehicle;
    this.newVehicle = newVehicle;
    this.eventTimestamp = eventTimestamp;
  }

  public Long getId() {
    return id;
  }

  public Long getLineHaulTripId() {
    return lineHaulTripId;
  }

  public String getOldVehicle() {
    return oldVehicle;
  }

  public String getNewVehicle() {
    return newVehicle;
  }

  public String getEventType() {
    return eventType;
  }

  public DateTime getEventTimestamp() {
    return eventTimestamp;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setLineHaulTripId(Long lineHaulTripId) {
    this.lineHaulTripId = lineHaulTripId;
  }

  public void setOldVehicle(String oldVehicle) {
    this.oldVehicle = oldVehicle;
  }

  public void setNewVehicle(String newVehicle) {
    this.newVehicle = newVehicle;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public void setEventTimestamp(DateTime eventTimestamp) {
    this.eventTimestamp = eventTimestamp;
  }

  @ConstructorProperties({"id", "lineHaulTripId", "oldVehicle", "newVehicle", "eventType", "eventTimestamp"})
  public LineHaulTripEventLog(Long id, Long lineHaulTripId, String oldVehicle, String newVehicle, String eventType, DateTime eventTimestamp) {
    this.id = id;
    this.lineHaulTripId = lineHaulTripId;
    this.oldVehicle = oldVehicle;
    this.newVehicle = newVehicle;
    this.eventType = eventType;
    this.eventTimestamp = eventTimestamp;
  }
  /**
   * JPA requires a no-argument constructor to create the entity when it loads a row.
   */
  public LineHaulTripEventLog() {
  }
}
