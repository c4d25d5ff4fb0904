/*
 * Persists one tarpaulin record per row of tarpaulin_tracking_v2. Each row links an asset and a
 * vehicle to a status, three vnt ids, the node where the advance was recorded, and the journeys
 * that were current at creation and are current now. Hibernate Envers auditing keeps a revision
 * history of every change, and Lombok generates the accessors and a toString over all fields.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.tarpaulin.TarpaulinStatus;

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

@Entity
@Table(name = "tarpaulin_tracking_v2")
@Audited
@Getter
@Setter
@ToString
public class TarpaulinTracking extends AbstractEntity {
  /**
   * The key comes from the provider's AUTO strategy, so it stays null until the entity is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "asset_id")
  private Long assetId = null;

  /**
   * Enum values are stored by name, so renaming a TarpaulinStatus, NodeType or JourneyType
   * constant stops existing rows from loading; this holds for every EnumType.STRING column here.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private TarpaulinStatus status = null;

  @Column(name = "advance_vnt_id")
  private Long advanceVntId = null;

  @Column(name = "claim_vnt_id")
  private Long claimVntId = null;

  @Column(name = "closure_vnt_id")
  private Long closureVntId = null;

  @Column(name = "advance_node_id")
  private Long advanceNodeId = null;

  @Column(name = "advance_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType advanceNodeType = null;

  @Column(name = "vehicle_number")
  private String vehicleNumber = null;

  @Column(name = "current_journey_id")
  private Long currentJourneyId = null;

  @Column(name = "current_journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType currentJourneyType = null;

  @Column(name = "create_journey_id")
  private Long createJourneyId = null;

  @Column(name = "create_journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType createJourneyType = null;

  /**
   * Boxed, so the column can stay null, which is distinct from false.
   */
  @Column(name = "is_approved")
  private Boolean isApproved = null;
}
