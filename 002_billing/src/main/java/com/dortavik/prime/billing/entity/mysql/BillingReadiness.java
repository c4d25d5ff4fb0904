/*
 * Stores one billing readiness status, saved as its enum name, together with remarks for each trip
 * book id. The same id also names the owner asset in audit records.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.BillingReadinessStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Billing readiness state of one trip book (by raw id), with remarks.
 */
@Table(name = "billing_readiness")
@Entity
@Getter
@Setter
@NoArgsConstructor
@Auditable
public class BillingReadiness extends OwnerWiseAuditableEntity {

  /**
   * A plain id column, not a relation, so no TripBook is loaded along with it.
   */
  @Column(name = "trip_book_id")
  private Long tripBookId;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private BillingReadinessStatus status;

  @Column(name = "remarks")
  private String remarks;

  /**
   * Runs after insert or update so the transient owner id is set for audit records. A null
   * tripBookId becomes the text "null".
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    setOwnerAssetId(String.valueOf(tripBookId));
  }
}
