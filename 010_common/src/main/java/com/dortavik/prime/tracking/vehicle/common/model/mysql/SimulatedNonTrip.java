/*
 * JPA entity for simulated_non_trip rows: one non-trip journey a simulation run produced for a
 * vehicle, with its scheduled departure and arrival times. Rows are tagged with the run id and
 * simulation type so a run's output can be told apart from others.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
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
 * A non-trip journey (dry run) of one simulation run.
 */
@Entity
@Table(name = "simulated_non_trip")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SimulatedNonTrip extends AbstractEntity {

  /**
   * Identity key assigned by the database on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Rows produced by the same run share this id.
   */
  @Column(name = "run_id")
  private Long runId;

  /**
   * Stored as the constant's name, so renaming a SimulationType constant leaves older rows
   * unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "simulation_type")
  private SimulationType simulationType;

  /**
   * The vehicle as a plain number string, not a join to the vehicle entity.
   */
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Scheduled times as Joda DateTime values; nothing here checks that arrival comes after
   * departure.
   */
  @Column(name = "sch_departure_timestamp")
  private DateTime schDepartureTimestamp;

  @Column(name = "sch_arrival_timestamp")
  private DateTime schArrivalTimestamp;
}
