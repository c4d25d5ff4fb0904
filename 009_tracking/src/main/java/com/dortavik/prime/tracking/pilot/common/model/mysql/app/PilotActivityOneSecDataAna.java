/*
 * Maps one row of pilot_activity_one_sec_data_ana for an analysed pilot activity, holding numeric
 * results such as counts, idle time and distance next to the activity's start and end times.
 * Unlike the other entities in this package it does not extend AbstractEntity and declares no
 * serialVersionUID.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import javax.persistence.Column;
import javax.persistence.Entity;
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

@Entity
@Table(name = "pilot_activity_one_sec_data_ana")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotActivityOneSecDataAna {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Both ids are mapped as Double rather than Long, so comparing them with the Long ids of other
   * entities needs a conversion.
   */
  @Column(name = "pilot_activity_id")
  private Double pilotActivityId;

  @Column(name = "pilot_id")
  private Double pilotId;

  @Column(name = "acc_speed_volatility_count_point_five")
  private Double accSpeedVolatilityCountPointFive;

  @Column(name = "vehicle_type")
  private String vehicleType;

  /**
   * Start and end times are raw Long values, not DateTime as in other entities, and this mapping
   * fixes no unit for them.
   */
  @Column(name = "act_start_time")
  private Long actStartTime;

  @Column(name = "act_end_time")
  private Long actEndTime;

  @Column(name = "idle_time")
  private Double idleTime;

  @Column(name = "distance_covered")
  private Double distanceCovered;

  @Column(name = "total_data_point")
  private Double totalDataPoint;

  @Column(name = "de_speed_volatility_count_point_five")
  private Double deSpeedVolatilityCountPointFive;

  @Column(name = "overspeeding_incident_count_seventy")
  private Double overspeedingIncidentCountSeventy;

  @Column(name = "overspeeding_incident_count_eighty")
  private Double overspeedingIncidentCountEighty;

}
