/*
 * JPA entity for pilot_allocation_change_log, with one row per change to a pilot's allocation.
 * Each row records the duty, activity, tracking, pilot and vehicle involved, the action and the
 * pilot's role, and the ETA at that moment. It also holds the current node together with the old
 * node. No constructor is declared, so rows are built with the default constructor and filled
 * through setters.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;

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

@Entity
@Table(name = "pilot_allocation_change_log")
@Getter
@Setter
@ToString
public class PilotAllocationChangeLog extends AbstractEntity {

  /**
   * The database assigns the id on insert, so it stays null until the entity is persisted.
   */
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

  /**
   * The action type, pilot role and both node types are stored by enum constant name, so renaming
   * a constant breaks the match for rows already written.
   */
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

  @Column(name = "old_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType oldNodeType;

}
