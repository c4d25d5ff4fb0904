/*
 * Maps a row of the pilot_trip table through JPA, with Hibernate Envers auditing its changes. Each
 * row records one trip of a pilot within a duty: vehicle, actual and manual start and end times,
 * start and end nodes, distance, mileage figures and performance ratings. Lombok generates getters
 * and setters here but no toString. Each node's id and type are kept in separate columns.
 * getStartNode and getEndNode combine each pair into a new NodeDto on every call.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Table(name = "pilot_trip")
@Entity
@Audited
@Getter
@Setter
public class PilotTrip extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "actual_start_time")
  private DateTime actualStartTime;

  @Column(name = "actual_completion_time")
  private DateTime actualCompletionTime;

  @Column(name = "manual_start_time")
  private DateTime manualStartTime;

  @Column(name = "manual_completion_time")
  private DateTime manualCompletionTime;

  @Column(name = "start_node_id")
  private Long startNodeId;

  /**
   * Saved by enum name, like end_node_type and commodity_nature, so renaming a constant breaks
   * existing rows.
   */
  @Column(name = "start_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Column(name = "end_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType endNodeType;

  @Column(name = "distance")
  private Double distance;

  @Column(name = "mileage")
  private Double mileage;

  @Column(name = "actual_mileage")
  private Double actualMileage;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Enumerated(EnumType.STRING)
  @Column(name = "commodity_nature")
  private CommodityNature commodityNature;

  @Column(name = "time_performance_good")
  private Boolean timePerformanceGood;

  @Column(name = "tat_rating")
  private Double tatRating;

  @Column(name = "mileage_performance_good")
  private Boolean mileagePerformanceGood;

  @Column(name = "mileage_rating")
  private Double mileageRating;

  /**
   * Primitive int, so a new trip starts at 0 and this field cannot hold null, unlike the boxed
   * rating fields.
   */
  @Column(name = "incentive_points")
  private int incentivePoints;

  /**
   * Defaults to FALSE rather than null, so a newly built trip reads as not yet calculated.
   */
  @Column(name = "calculation_complete")
  private Boolean calculationComplete = Boolean.FALSE;

  @Column(name = "uns_count")
  private Integer unscheduledStoppageCount;

  @Column(name = "uns_time")
  private Double unscheduledStoppageTime;

  /**
   * Built from the current field values, so later changes to the id or type do not affect a
   * NodeDto already returned.
   */
  public NodeDto getStartNode() {
    return new NodeDto(this.getStartNodeId(), this.getStartNodeType());
  }

  public NodeDto getEndNode() {
    return new NodeDto(this.getEndNodeId(), this.getEndNodeType());
  }

}
