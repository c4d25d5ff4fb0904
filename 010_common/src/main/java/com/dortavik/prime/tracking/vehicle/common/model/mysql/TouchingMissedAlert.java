/*
 * JPA entity for touching_missed_alert rows: each records that a vehicle passed a touching point
 * of a journey without stopping. It ties the journey (id plus type), the vehicle, the
 * vehicle_node_tracking entry and the node (type plus id) to the time of the alert.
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * A touching point of a journey that the vehicle passed without stopping.
 */
@Entity
@Table(name = "touching_missed_alert")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TouchingMissedAlert extends AbstractEntity {

  /**
   * Identity key assigned by the database on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Names a journey only together with journeyType, as vehicle_node_tracking queries pair
   * journey_id with journey_type.
   */
  @Column(name = "journey_id")
  private Long journeyId;

  /**
   * Stored as the enum name, so renaming a JourneyType constant breaks older rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "journey_type")
  private JourneyType journeyType;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Id of the vehicle_node_tracking entry for the missed stop.
   */
  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  /**
   * Stored by name; nodeId is read with it, e.g. PITSTOP with a hub id.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "node_type")
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  /**
   * When the alert was raised, as a Joda DateTime.
   */
  @Column(name = "alert_timestamp")
  private DateTime alertTimestamp;
}
