/*
 * JPA entity mapped to table vehicle_node_tracking_AUD, where each row has its own
 * database-generated key in auditId and separately carries another record's id, journey, node,
 * time and user fields. Lombok generates the builder, both constructors, accessors and toString,
 * so the class has no hand-written methods.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Builder
@Table(name = "vehicle_node_tracking_AUD")
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Setter
@Getter
public class VehicleNodeTrackingAudit implements Serializable {

  /**
   * Fixed so serialized instances stay readable as long as the field layout stays compatible.
   */
  private static final long serialVersionUID = 610785291201107379L;

  /**
   * IDENTITY means the database assigns this key on insert, so leave it null when building a new
   * row; it is filled in only after the insert runs.
   */
  @Id
  @Column(name = "audit_id")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long auditId;

  private Long id;

  /**
   * STRING stores the enum constant name, so renaming a constant breaks reading rows already
   * stored.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "stop_sequence")
  private Integer stopSequence;

  // Time data
  @Column(name = "eta")
  private DateTime eta;

  @Column(name = "etd")
  private DateTime etd;

  @Column(name = "manual_expected_departure")
  private DateTime manualExpectedDeparture;

  @Column(name = "gps_in_timestamp")
  private DateTime gpsInTimestamp;

  @Column(name = "gps_out_timestamp")
  private DateTime gpsOutTimestamp;

  @Column(name = "manual_in_timestamp")
  private DateTime manualInTimestamp;

  @Column(name = "manual_out_timestamp")
  private DateTime manualOutTimestamp;

  @Column(name = "scheduled_in_timestamp")
  private DateTime scheduledInTimestamp;

  @Column(name = "scheduled_out_timestamp")
  private DateTime scheduledOutTimestamp;

  @Column(name = "pilot_in_timestamp")
  private DateTime pilotInTimestamp;

  @Column(name = "pilot_out_timestamp")
  private DateTime pilotOutTimestamp;

  @Column(name = "actual_in_timestamp")
  private DateTime actualInTimestamp;

  @Column(name = "actual_out_timestamp")
  private DateTime actualOutTimestamp;

  @Column(name = "break_bulk_timestamp")
  private DateTime breakBulkTimestamp;

  @Column(name = "manual_updated_by")
  private Long manualUpdatedBy;

  @Column(name = "input_source")
  @Enumerated(EnumType.STRING)
  @Builder.Default
  private InputSource inputSource = InputSource.AUTO;

  @Column(name = "manual_in_by")
  private Long manualInBy;

  @Column(name = "manual_out_by")
  private Long manualOutBy;

  @Column(name = "in_pilot_id")
  private Long inPilotId;

  @Column(name = "out_pilot_id")
  private Long outPilotId;

  @Column(name = "created_timestamp")
  protected DateTime createdTimestamp;

  @Column(name = "last_updated_timestamp")
  protected DateTime lastUpdatedTimestamp;

  @Column(name = "created_by")
  protected Long createdBy;

  @Column(name = "last_updated_by")
  protected Long lastUpdatedBy;

  /**
   * Lombok names the accessors of this boxed Boolean getIsActive and setIsActive, and the value
   * can be null.
   */
  @Column(name = "is_active")
  protected Boolean isActive;

}
