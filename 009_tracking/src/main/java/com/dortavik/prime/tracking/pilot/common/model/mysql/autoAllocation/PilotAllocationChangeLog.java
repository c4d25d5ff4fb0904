/*
 * JPA entity for the pilot_allocation_change_log table; each row records one allocation action on
 * a duty and activity for a pilot and vehicle, with the ETA at that moment, a reason, and the node
 * before and after as id and type pairs. getOldNode and getNewNode combine those pairs into
 * NodeDto values for callers while staying out of JSON output.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Entity
@Table(name = "pilot_allocation_change_log")
public class PilotAllocationChangeLog extends AbstractEntity {

  private static final long serialVersionUID = 1654060144719L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "duty_id")
  private Long dutyId;

  @Column(name = "activity_id")
  private Long activityId;

  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "eta_at_action")
  private DateTime etaAtAction;

  @Column(name = "action_type")
  @Enumerated(EnumType.STRING)
  private ActivityAction actionType;

  @Column(name = "pilot_role")
  @Enumerated(EnumType.STRING)
  private PilotRole pilotRole;

  @Column(name = "transaction_id")
  private Long transactionId;

  @Column(name = "reason")
  private String reason;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "old_node_id")
  private Long oldNodeId;

  /**
   * The old and new node types are stored as enum names, so NodeType constants must keep their
   * names for existing rows to load.
   */
  @Column(name = "old_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType oldNodeType;

  /**
   * Because the id annotation sits on a field, JPA reads fields rather than getters, so this
   * method is not mapped as a column; a new NodeDto is built on each call from the current values.
   */
  @JsonIgnore
  public NodeDto getOldNode() {
    return new NodeDto(oldNodeId, oldNodeType);
  }

  @JsonIgnore
  public NodeDto getNewNode() {
    return new NodeDto(nodeId, nodeType);
  }
}
