/*
 * Maps one row of line_haul_trip_tds_hold_time, recording for a journey and a node its ETA, ETD
 * and previous ETD alongside the time the TDS run executed. Fields are plain columns with no logic
 * beyond the Lombok-generated accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Equality and hash use only id, so two unsaved instances with null ids compare equal.
 */
@Entity
@Table(name = "line_haul_trip_tds_hold_time")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = false, of = "id")
public class LineHaulTripTdsHoldTime extends AbstractEntity {

  private static final long serialVersionUID = 2966676586666078575L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "journey_id")
  private Long journeyId;

  /**
   * Stored as the constant's name, so renaming a JourneyType constant breaks reading rows already
   * written.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  /** vehicle_node_tracking id */
  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  /**
   * The same name-based string mapping applies to NodeType constants.
   */
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "eta")
  private DateTime eta;

  @Column(name = "prev_etd")
  private DateTime prevEtd;

  @Column(name = "etd")
  private DateTime etd;

  /** tds execution time */
  @Column(name = "execution_timestamp")
  private DateTime executionTimestamp;
}
