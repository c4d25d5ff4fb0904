/*
 * Maps one row of simulated_line_haul_trip_tds_hold_time, tying a journey and one of its nodes to
 * simulated arrival and departure times. Lombok generates the builder, both constructors,
 * accessors and toString. Equality and hash code use only id, so two unsaved instances whose id is
 * still null compare equal.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * This SimulatedLineHaulTripTdsHoldTime represents hold time required on each node for the specific trip journey.
 */
@Builder
@ToString
@Getter
@Setter
@EqualsAndHashCode(of = {"id"})
@Entity
@Table(name = "simulated_line_haul_trip_tds_hold_time")
@NoArgsConstructor
@AllArgsConstructor
public class SimulatedLineHaulTripTdsHoldTime extends AbstractEntity {

  private static final long serialVersionUID = 2988876586666078575L;

  // AUTO leaves the id generation strategy to the persistence provider, unlike the IDENTITY
  // columns of the neighbouring entities.
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "journey_id")
  private Long journeyId;

  // Stored by constant name, so renaming a JourneyType or NodeType constant leaves existing rows
  // unable to map back to a constant.
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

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
}
