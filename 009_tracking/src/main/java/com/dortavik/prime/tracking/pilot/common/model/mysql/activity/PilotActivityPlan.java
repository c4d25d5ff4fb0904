/*
 * One planned stop of a pilot activity. It records the node visited, its place in the stop
 * sequence, its status, the pilot's role there, and the in and out times from three sources:
 * actual, manual and GPS. @Audited makes Hibernate Envers keep a revision of each change. Plans
 * sort by nodeSequence, and the copy constructor clones a plan onto another activity.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.activity;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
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
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_activity_plan")
@Audited
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotActivityPlan extends AbstractEntity implements Comparable<PilotActivityPlan> {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  /**
   * Position of this stop along the activity. compareTo unboxes it, so it must not be null on any
   * plan that is sorted.
   */
  @Column(name = "node_sequence")
  private Integer nodeSequence;

  @Column(name = "max_sequence")
  private Integer maxSequence;

  @Column(name = "node_status")
  @Enumerated(EnumType.STRING)
  private NodeStatus nodeStatus;

  @Column(name = "pilot_role")
  @Enumerated(EnumType.STRING)
  private PilotRole pilotRole;

  /**
   * Each in/out timestamp pair is stored as epoch milliseconds by DateTimeConverter; any of them
   * may be null.
   */
  @Column(name = "actual_in_timestamp")
  private DateTime actualInTimestamp;

  @Column(name = "actual_out_timestamp")
  private DateTime actualOutTimestamp;

  @Column(name = "manual_in_timestamp")
  private DateTime manualInTimestamp;

  @Column(name = "manual_out_timestamp")
  private DateTime manualOutTimestamp;

  @Column(name = "gps_in_timestamp")
  private DateTime gpsInTimestamp;

  @Column(name = "gps_out_timestamp")
  private DateTime gpsOutTimestamp;

  /**
   * Copy of another plan row, moved to the given activity; id and audit columns start empty.
   */
  public PilotActivityPlan(PilotActivityPlan plan, Long pilotActivityId) {
    // A field-by-field copy. The DateTime values are shared references, which is harmless because
    // Joda DateTime is immutable.
    this.pilotActivityId = pilotActivityId;
    this.vehicleNodeTrackingId = plan.getVehicleNodeTrackingId();
    this.nodeId = plan.getNodeId();
    this.nodeType = plan.getNodeType();
    this.nodeSequence = plan.getNodeSequence();
    this.maxSequence = plan.getMaxSequence();
    this.nodeStatus = plan.getNodeStatus();
    this.pilotRole = plan.getPilotRole();
    this.actualInTimestamp = plan.getActualInTimestamp();
    this.actualOutTimestamp = plan.getActualOutTimestamp();
    this.manualInTimestamp = plan.getManualInTimestamp();
    this.manualOutTimestamp = plan.getManualOutTimestamp();
    this.gpsInTimestamp = plan.getGpsInTimestamp();
    this.gpsOutTimestamp = plan.getGpsOutTimestamp();
  }

  public NodeDto getNode() {
    // Builds a new NodeDto on every call from the node id and node type.
    return new NodeDto(nodeId, nodeType);
  }

  /**
   * Plans sort by their stop's sequence along the activity.
   */
  @Override
  public int compareTo(PilotActivityPlan other) {
    // Integer.compare unboxes both sequences, so a null on either side throws
    // NullPointerException. Two plans at the same sequence, for example both at 2, compare as 0,
    // so a stable sort keeps them in their input order.
    return Integer.compare(nodeSequence, other.getNodeSequence());
  }
}
