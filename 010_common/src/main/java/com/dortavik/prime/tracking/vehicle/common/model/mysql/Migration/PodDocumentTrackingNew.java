/*
 * JPA entity for one row of pod_document_tracking_v4, which records one POD document for a POD
 * tracking id and client warehouse. Each row holds whether the document is available and, if not,
 * why, when and by whom; its type, name and status; and who rejected or approved it, with reasons
 * and times. The class extends no base entity and declares its own audit columns: creation and
 * update times and users, plus an active flag. Lombok supplies the accessors, a builder and the
 * no-arg constructor JPA uses when loading, and the explicit constructor assigns all 23 fields.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODType;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.OptimisticLock;
import org.joda.time.DateTime;

/**
 * Setters let one loaded entity move through the availability, rejection and approval fields in
 * place before it is saved again.
 */
@Entity
@Table(name = "pod_document_tracking_v4")
@Getter
@Setter
@Builder
@NoArgsConstructor
public class PodDocumentTrackingNew {

  @Id
  private Long id;

  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  @Column(name = "client_warehouse_type")
  @Enumerated(value = EnumType.STRING)
  private ClientWarehouseType clientWarehouseType;

  @Column(name = "client_warehouse_id")
  private Long clientWarehouseId;

  @Column(name = "is_available")
  private Boolean isAvailable;

  @Column(name = "unavailable_reason")
  private String unavailableReason;

  @Column(name = "unavailability_timestamp")
  private DateTime unavailabilityTimestamp;

  @Column(name = "unavailable_marked_by")
  private Long unavailableMarkedBy;

  /**
   * podType, podStatus and clientWarehouseType are stored as constant names, so renaming a
   * constant breaks existing rows, while reordering does not.
   */
  @Column(name = "pod_type")
  @Enumerated(value = EnumType.STRING)
  private PODType podType;

  @Column(name = "doc_name")
  private String docName;

  @Column(name = "pod_status")
  @Enumerated(value = EnumType.STRING)
  private PODStatus podStatus;

  @Column(name = "rejected_by")
  private Long rejectedBy;

  /**
   * The field name differs from the column: JPQL uses rejectReason, while native SQL uses
   * rejection_reason.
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
   * This column, lastUpdatedTimestamp and isActive are mapped non-null and the builder gives them
   * no default, so a new row needs all three set before it is saved.
   */
  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp;

  /**
   * Excluded from Hibernate's optimistic locking, so changing only this field or lastUpdatedBy
   * does not count as a versioned change to the row.
   */
  @Column(nullable = false, name = "last_updated_timestamp")
  @OptimisticLock(excluded = true)
  protected DateTime lastUpdatedTimestamp;

  @Column(name = "created_by")
  protected Long createdBy;

  @Column(name = "last_updated_by")
  @OptimisticLock(excluded = true)
  protected Long lastUpdatedBy;

  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;

  /**
   * The builder calls this constructor by position, so the 23 parameters must stay in field
   * declaration order and match the names listed here one to one.
   */
  @ConstructorProperties({"id", "podTrackingId", "clientWarehouseType", "clientWarehouseId", "isAvailable",
      "unavailableReason", "unavailabilityTimestamp", "unavailableMarkedBy", "podType", "docName", "podStatus",
      "rejectedBy", "rejectReason", "rejectedTimestamp", "additionalRemarks", "approvalReason", "approvedBy",
      "approvedTimestamp", "createdTimestamp", "lastUpdatedTimestamp", "createdBy", "lastUpdatedBy", "isActive"})
  public PodDocumentTrackingNew(Long id, Long podTrackingId, ClientWarehouseType clientWarehouseType,
      Long clientWarehouseId, Boolean isAvailable, String unavailableReason, DateTime unavailabilityTimestamp,
      Long unavailableMarkedBy, PODType podType, String docName, PODStatus podStatus, Long rejectedBy,
      String rejectReason, DateTime rejectedTimestamp, String additionalRemarks, String approvalReason,
      Long approvedBy, DateTime approvedTimestamp, DateTime createdTimestamp, DateTime lastUpdatedTimestamp,
      Long createdBy, Long lastUpdatedBy, Boolean isActive) {
    this.id = id;
    this.podTrackingId = podTrackingId;
    this.clientWarehouseType = clientWarehouseType;
    this.clientWarehouseId = clientWarehouseId;
    this.isAvailable = isAvailable;
    this.unavailableReason = unavailableReason;
    this.unavailabilityTimestamp = unavailabilityTimestamp;
    this.unavailableMarkedBy = unavailableMarkedBy;
    this.podType = podType;
    this.docName = docName;
    this.podStatus = podStatus;
    this.rejectedBy = rejectedBy;
    this.rejectReason = rejectReason;
    this.rejectedTimestamp = rejectedTimestamp;
    this.additionalRemarks = additionalRemarks;
    this.approvalReason = approvalReason;
    this.approvedBy = approvedBy;
    this.approvedTimestamp = approvedTimestamp;
    this.createdTimestamp = createdTimestamp;
    this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    this.createdBy = createdBy;
    this.lastUpdatedBy = lastUpdatedBy;
    this.isActive = isActive;
  }

}
