/*
 * JPA entity for one row of simulated_pilot_activity_plan: one node at a given sequence position,
 * with its in and out times, tagged with a run id and plan key. One constructor fills it from a
 * vehicle node tracking DTO, taking the times from the DTO's ETA and ETD; the other fills it from
 * a bare node plus explicit times and has no tracking id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "simulated_pilot_activity_plan")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class SimulatedPilotActivityPlan {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "run_id")
  private String runId;

  @Column(name = "plan_key")
  private Long planKey;

  @Column(name = "tracking_id")
  private Long trackingId;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_sequence")
  private Integer nodeSequence;

  @Column(name = "in_time")
  private DateTime inTime;

  @Column(name = "out_time")
  private DateTime outTime;

  /**
   * Maps the DTO's id to trackingId, its ETA to inTime and its ETD to outTime; getNode() must be
   * non-null, or the node lookups throw NullPointerException.
   */
  public SimulatedPilotActivityPlan(Long planKey, VehicleNodeTrackingDto trackingDTO,
      Integer nodeSequence, String runId) {
    this.planKey = planKey;
    this.trackingId = trackingDTO.getId();
    this.nodeId = trackingDTO.getNode().getNodeId();
    this.nodeType = trackingDTO.getNode().getNodeType();
    this.nodeSequence = nodeSequence;
    this.inTime = trackingDTO.getEta();
    this.outTime = trackingDTO.getEtd();
    this.runId = runId;
  }

  /**
   * Used when there is no tracking record, so trackingId stays null while the node, times,
   * sequence, plan key and run id are set from the arguments.
   */
  public SimulatedPilotActivityPlan(Long planKey, NodeDto nodeDto, DateTime inTime,
      DateTime outTime, Integer nodeSequence, String runId) {
    this.planKey = planKey;
    this.nodeId = nodeDto.getNodeId();
    this.nodeType = nodeDto.getNodeType();
    this.nodeSequence = nodeSequence;
    this.inTime = inTime;
    this.outTime = outTime;
    this.runId = runId;
  }

}
