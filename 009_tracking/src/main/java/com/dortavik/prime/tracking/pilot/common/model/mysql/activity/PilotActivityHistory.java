/*
 * Maps one row of the pilot_activity_history table: a pilot state recorded for a pilot, duty and
 * activity at a node, along with start times from several sources and free-form metadata. Fields
 * are plain column mappings reached through getters and setters. The repository below looks rows
 * up by activityId, nodeId, nodeType, pilotState and vehicleNodeTrackingId, plus the active flag
 * and creation time inherited from AbstractEntity, so changing those columns changes how history
 * is found.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.activity;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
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
@Table(name = "pilot_activity_history")
public class PilotActivityHistory extends AbstractEntity {

  /**
   * With IDENTITY the database generates the key on insert, so this stays null on a new instance
   * until it is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "pilot_id")
  private Long pilotId;
  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;
  @Column(name = "activity_id")
  private Long activityId;
  /**
   * Stored as the enum constant's name, not its ordinal: reordering PilotState constants is
   * harmless, but renaming one stops existing rows from matching it.
   */
  @Column(name = "pilot_duty_state")
  @Enumerated(EnumType.STRING)
  private PilotState pilotState;
  /**
   * The start times below are independent columns, each set separately; nothing in this class
   * derives one from another or checks their order.
   */
  @Column(name = "state_start_time")
  private DateTime stateStartTimestamp;
  @Column(name = "pilot_app_start_time")
  private DateTime pilotAppStartTimestamp;
  @Column(name = "pilot_app_gps_start_time")
  private DateTime pilotAppGpsStartTimestamp;
  @Column(name = "veh_start_time")
  private DateTime vehicleStartTimestamp;
  @Column(name = "pse_start_time")
  private DateTime pseStartTimestamp;
  /**
   * nodeId and nodeType are always matched together in the repository lookups, so a node is
   * identified by the pair rather than by the id alone.
   */
  @Column(name = "node_id")
  private Long nodeId;
  /**
   * Stored by enum name, the same as pilotState.
   */
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;
  /**
   * Used as an extra filter by two of the four repository lookups; the other two ignore it.
   */
  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;
  /**
   * Stored and returned as a raw string; this class does no parsing or validation of it.
   */
  @Column(name = "meta_data")
  private String metaData;

  public Long getId() {
    return id;
  }

  public Long getPilotId() {
    return pilotId;
  }

  public Long getPilotDutyId() {
    return pilotDutyId;
  }

  public Long getActivityId() {
    return activityId;
  }

  public PilotState getPilotState() {
    return pilotState;
  }

  public DateTime getStateStartTimestamp() {
    return stateStartTimestamp;
  }

  public DateTime getPilotAppStartTimestamp() {
    return pilotAppStartTimestamp;
  }

  public DateTime getPilotAppGpsStartTimestamp() {
    return pilotAppGpsStartTimestamp;
  }

  public DateTime getVehicleStartTimestamp() {
    return vehicleStartTimestamp;
  }

  public DateTime getPseStartTimestamp() {
    return pseStartTimestamp;
  }

  public Long getNodeId() {
    return nodeId;
  }

  public NodeType getNodeType() {
    return nodeType;
  }

  public Long getVehicleNodeTrackingId() {
    return vehicleNodeTrackingId;
  }

  public String getMetaData() {
    return metaData;
  }

  /**
   * Setters assign without checks, so any field, including the id, can be set to null.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public void setPilotId(Long pilotId) {
    this.pilotId = pilotId;
  }

  public void setPilotDutyId(Long pilotDutyId) {
    this.pilotDutyId = pilotDutyId;
  }

  public void setActivityId(Long activityId) {
    this.activityId = activityId;
  }

  public void setPilotState(PilotState pilotState) {
    this.pilotState = pilotState;
  }

  public void setStateStartTimestamp(
      DateTime stateStartTimestamp) {
    this.stateStartTimestamp = stateStartTimestamp;
  }

  public void setPilotAppStartTimestamp(DateTime pilotAppStartTimestamp) {
    this.pilotAppStartTimestamp = pilotAppStartTimestamp;
  }

  public void setPilotAppGpsStartTimestamp(DateTime pilotAppGpsStartTimestamp) {
    this.pilotAppGpsStartTimestamp = pilotAppGpsStartTimestamp;
  }

  public void setVehicleStartTimestamp(DateTime vehicleStartTimestamp) {
    this.vehicleStartTimestamp = vehicleStartTimestamp;
  }

  public void setPseStartTimestamp(DateTime pseStartTimestamp) {
    this.pseStartTimestamp = pseStartTimestamp;
  }

  public void setNodeId(Long nodeId) {
    this.nodeId = nodeId;
  }

  public void setNodeType(NodeType nodeType) {
    this.nodeType = nodeType;
  }

  public void setVehicleNodeTrackingId(Long vehicleNodeTrackingId) {
    this.vehicleNodeTrackingId = vehicleNodeTrackingId;
  }

  public void setMetaData(String metaData) {
    this.metaData = metaData;
  }
}
