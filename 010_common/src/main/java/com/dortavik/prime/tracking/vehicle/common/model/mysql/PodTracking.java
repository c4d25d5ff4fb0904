/*
 * Maps one row of table pod_tracking_v4, which links a journey (type, id, trip code, vehicle
 * number) and its client to the timestamps of POD mapping, approval and PFN creation, plus the
 * next node the vehicle reached. Lombok generates the accessors, a builder and both constructors,
 * and the all-args constructor takes fields in declaration order. Envers keeps a revision of each
 * change to the row.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

/**
 * NOT_AUDITED lets this entity be audited without requiring any entity it refers to to be audited
 * as well.
 */
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "pod_tracking_v4")
@ToString
public class PodTracking extends AbstractEntity {

  /**
   * With IDENTITY the database assigns the key on insert, so the id stays null until the row is
   * persisted, and builder callers should leave it unset.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * STRING stores the constant's name, so renaming a JourneyType constant leaves existing rows
   * unreadable, while reordering constants is harmless.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "segment")
  @Enumerated(EnumType.STRING)
  private ClientBusinessType segment;

  @Column(name = "client_id")
  private Integer clientId;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "mapping_complete_timestamp")
  private DateTime mappingCompleteTimestamp;

  @Column(name = "complete_approval_timestamp")
  private DateTime completeApprovalTimestamp;

  @Column(name = "pfn_id")
  private Long pfnId;

  /**
   * The field name differs from its column: JPQL uses pfnDispatchTimestamp, and native SQL uses
   * pfn_creation_timestamp.
   */
  @Column(name = "pfn_creation_timestamp")
  private DateTime pfnDispatchTimestamp;

  /**
   * A wrapper type keeps a NULL column as null rather than false, so unboxing it without a check
   * throws NullPointerException.
   */
  @Column(name = "is_digitization_allowed")
  private Boolean isDigitizationAllowed;

  // The node the vehicle reached after the POD's node, and when.
  @Column(name = "next_visited_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nextVisitedNodeType;

  /**
   * Read together with nextVisitedNodeType, because an id alone does not say which kind of node it
   * refers to.
   */
  @Column(name = "next_visited_node_id")
  private Long nextVisitedNodeId;

  @Column(name = "next_node_reached_time")
  private DateTime nextNodeReachedTime;

  // PENDING until every document of the tracking is SUBMITTED.
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private DocumentStatus status;
}
