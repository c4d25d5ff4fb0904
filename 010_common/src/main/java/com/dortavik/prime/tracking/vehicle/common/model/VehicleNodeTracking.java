package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.hibernate.AbstractEntity;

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

/**
 * Lombok generates the builder, both constructors, getters, setters and toString. The builder goes
 * through the all-args constructor, so adding a field changes that constructor's signature.
 */
@Entity
@Table(name = "vehicle_node_tracking")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class VehicleNodeTracking extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Stored by name, as journeyType is, so renaming NodeType constants breaks existing rows.
   */
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "stop_sequence")
  private Integer stopSequence;

  /**
   * Estimated Time Of Arrival.
   */
  @Column(name = "eta")
  private DateTime eta;

  /**
   * GPS, manual, scheduled and pilot in/out times are kept side by side. Each is a separate
   * nullable column, so any of them may be missing independently of the others.
   */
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

  @Column(name = "manual_updated_by")
  private Long manualUpdatedBy;

}
