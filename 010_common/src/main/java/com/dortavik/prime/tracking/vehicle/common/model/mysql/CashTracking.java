/*
 * Maps one row of the cash_tracking table: a status stored by enum name, vehicle identifiers, ids
 * of linked advance, closure, node-tracking and pilot records, money totals, and several
 * comma-separated id lists kept as plain strings. Envers records a revision history for every
 * change to the entity but does not audit the targets of its relations. Lombok generates the
 * getters, setters and toString. The class only carries data; other code fills and reads the
 * fields.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;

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

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * This entity is
 * for tracking the cash used in a particular trip by a vehicle
 */

@Entity
@Table(name = "cash_tracking")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@Getter
@Setter
@ToString
public class CashTracking extends AbstractEntity {

  /**
   * AUTO lets the persistence provider choose how the key is generated, so key behaviour depends
   * on the configured database dialect.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  /**
   * Stored as the constant's name rather than its ordinal, so renaming a constant leaves existing
   * rows unreadable, while reordering constants is harmless.
   */
  @Column(name = "cash_tracking_status")
  @Enumerated(EnumType.STRING)
  private CashTrackingStatus cashTrackingStatus;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "vehicle_type")
  private String vehicleType;

  /**
   * Linked records are held as bare Long ids, not mapped relations, so nothing is joined, loaded
   * or cascaded automatically.
   */
  @Column(name = "trip_advance_id")
  private Long tripAdvanceId;

  @Column(name = "trip_closure_id")
  private Long tripClosureId;

  @Column(name = "total_advance_given")
  private Double totalAdvanceGiven;

  @Column(name = "total_expense_amount")
  private Double totalExpenseAmount;

  // Comma separated list of transhipment centre
  @Column(name = "via")
  private String via;

  @Column(name = "source_vehicle_node_tracking_id")
  private Long sourceVehicleNodeTrackingId;

  @Column(name = "destination_vehicle_node_tracking_id")
  private Long destinationVehicleNodeTrackingId;

  // comma separated list of fav collection ids
  @Column(name = "fav_collection_ids")
  private String favCollectionIds;

  @Column(name = "pay_to_pilot_id")
  private Long payToPilotId;

  // Comma separated list of emergency advance ids
  @Column(name = "emergency_advance_given_ids")
  private String emergencyAdvanceIds;

  // Comma separated list of cancelled Emergency advance ids
  @Column(name = "emergency_advance_cancel_ids")
  private String emergencyAdvanceCancelIds;

  /**
   * Money values are binary Doubles, so sums can carry small rounding errors.
   */
  @Column(name = "emergency_advance_received")
  private Double emergencyAdvanceReceived;

  @Column(name = "route_node_sequence")
  private String routeNodeSequence;

  // Reason if marked for manual reconciliation
  @Column(name = "remarks")
  private String remarks;

  /**
   * A Boolean wrapper, so a null meaning "never set" is distinct from false.
   */
  @Column(name = "marked_for_manual_reconciliation")
  private Boolean markedForManualReconciliation;

  @Column(name = "section_distance")
  private Double sectionDistance;

  @Column(name = "closure_pending_vnt_id")
  private Long closurePendingVntId;
}
