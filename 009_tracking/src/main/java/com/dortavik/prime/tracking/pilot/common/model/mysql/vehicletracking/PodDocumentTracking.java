/*
 * JPA entity mapped to table pod_document_tracking_v4 that keeps the state of one document in a
 * single row: its availability (with reason, time and who marked it), its approval and rejection
 * details, whether a hard copy arrived, and its type, side, status, URL and submission date.
 * Lombok generates the accessors, a builder and both constructors. Envers records a revision of
 * each change to this entity but does not audit related entities.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientDocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODType;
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
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

/**
 * An entity which holds the latest status of a document: availability, approval and
 * rejection.
 * All documents are recorded with a unique identification key which is system generated
 */

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pod_document_tracking_v4")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class PodDocumentTracking extends AbstractEntity {

  private static final long serialVersionUID = 1654060144768L;

  /**
   * Filled by the database identity column on insert, so it is null on a new or built instance
   * until that instance is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Kept as a raw id column rather than a mapped association, so loading this row never fetches
   * the referenced tracking record.
   */
  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  /**
   * Stored as the enum constant's name, so renaming a constant of any STRING-mapped enum here
   * stops existing rows that hold the old name from mapping.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "client_warehouse_type")
  private ClientWarehouseType clientWarehouseType;

  @Column(name = "client_warehouse_id")
  private Long clientWarehouseId;

  /**
   * A Boolean wrapper, so it can be null as well as true or false, and Lombok names its accessors
   * getIsAvailable and setIsAvailable.
   */
  @Column(name = "is_available")
  private Boolean isAvailable;

  @Column(name = "unavailable_reason")
  private String unavailableReason;

  @Column(name = "unavailability_timestamp")
  private DateTime unavailabilityTimestamp;

  @Column(name = "unavailable_marked_by")
  private Long unavailableMarkedBy;

  @Enumerated(EnumType.STRING)
  @Column(name = "pod_type")
  private PODType podType;

  @Column(name = "doc_name")
  private String docName;

  @Enumerated(EnumType.STRING)
  @Column(name = "pod_status")
  private PODStatus podStatus;

  @Column(name = "rejected_by")
  private Long rejectedBy;

  /**
   * The field name differs from its column, so JPQL must use rejectReason while native SQL must
   * use rejection_reason.
   */
  @Column(name = "rejection_reason")
  private String rejectReason;

  @Column(name = "rejected_timestamp")
  private DateTime rejectedTimestamp;

  @Column(name = "additional_remarks")
  private String additionalRemarks;

  @Column(name = "approval_reason")
  private String approvalReason;

  @Column(name = "approved_by")
  private Long approvedBy;

  @Column(name = "approved_timestamp")
  private DateTime approvedTimestamp;

  /**
   * The is_ prefix appears only in the column, so the accessors are getHardCopyReceived and
   * setHardCopyReceived.
   */
  @Column(name = "is_hard_copy_received")
  private Boolean hardCopyReceived;

  @Enumerated(EnumType.STRING)
  @Column(name = "document_side")
  private ImageSide documentSide;

  @Enumerated(EnumType.STRING)
  @Column(name = "pod_document_type")
  private ClientDocumentType podDocumentType;

  @Enumerated(EnumType.STRING)
  @Column(name = "document_status")
  private DocumentStatus documentStatus;

  @Column(name = "document_url")
  private String documentURL;

  /**
   * The all-args constructor that the builder calls takes fields in declaration order, so
   * reordering fields changes that constructor's signature.
   */
  @Column(name = "submission_date")
  private DateTime submissionDate;
}
