/*
 * JPA entity for one planned run leg of a pilot, holding start and end nodes, times, wait times,
 * distance and plan key. The fourteen-argument constructor converts epoch-millisecond times into
 * Joda DateTime values. The node getters pair each id with its type as a NodeDto. Because @Id sits
 * on a field, JPA uses field access, so those derived getters are not mapped as columns.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.RunType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * This stores start & end location along with time details
 * for each planned pilot.
 */
@Entity
@Table(name = "dummy_pilot_activity")
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class DummyPilotActivity extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  // ID of the run
  @Column(name = "run_id")
  private String runId;

  @Column(name = "trip_type")
  @Enumerated(EnumType.STRING)
  private RunType tripType;

  @Column(name = "lane_id")
  private Long laneId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "home_id")
  private Long homeId;

  // tracking ID corresponding to this run
  @Column(name = "tracking_id")
  private Long trackingId;

  @Column(name = "pilot_role")
  private PilotRole pilotRole;

  @Column(name = "start_node_id")
  private Long startNodeId;

  @Column(name = "start_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Column(name = "end_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType endNodeType;

  @Column(name = "start_timestamp")
  private DateTime startTime;

  @Column(name = "end_timestamp")
  private DateTime endTime;

  /**
   * Left null by the custom constructor, as are homeWaitTime and homeReturnTime.
   */
  @Column(name = "away_ps_wait_time")
  private Long awayPitstopWaitTime;

  @Column(name = "home_wait_time")
  private Long homeWaitTime;

  @Column(name = "home_return_time")
  private Long homeReturnTime;

  private Long distance;

  @Column(name = "plan_key")
  private Long planKey;

  public DummyPilotActivity(
      String runId, RunType tripType, Long laneId, Long pilotId, Long homeId, Long trackingId,
      Long startNodeId, NodeType startNodeType, Long endNodeId, NodeType endNodeType, Long startTime,
      Long endTime, Long distance, Long planKey
  ) {
    this.runId = runId;
    this.tripType = tripType;
    this.laneId = laneId;
    this.pilotId = pilotId;
    this.homeId = homeId;
    this.trackingId = trackingId;
    this.startNodeId = startNodeId;
    this.startNodeType = startNodeType;
    this.endNodeId = endNodeId;
    this.endNodeType = endNodeType;
    // Joda treats a null instant as now, so a null startTime or endTime argument yields the
    // current time rather than null; for example 0L becomes the epoch instant.
    this.startTime = new DateTime(startTime);
    this.endTime = new DateTime(endTime);
    this.distance = distance;
    this.planKey = planKey;
  }

  /**
   * A new NodeDto is built on each call from the current id and type, so later setter changes show
   * up here.
   */
  public NodeDto getStartNodeDto() {
    return new NodeDto(startNodeId, startNodeType);
  }

  public NodeDto getEndNodeDto() {
    return new NodeDto(endNodeId, endNodeType);
  }
}
