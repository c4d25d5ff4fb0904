/*
 * JPA entity holding the document handling charge for one trip book: how the charge applies, its
 * rate and the resulting amount. calculateCharges derives the amount from applicability and rate,
 * so both should be set before it runs. After each insert or update, a lifecycle hook copies the
 * trip book's id into the inherited owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.DocumentHandlingChargesApplicability;

import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "document_handling_charges_detail")
@Auditable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DocumentHandlingChargesDetails extends OwnerWiseAuditableEntity {

  /**
   * Saving this detail also saves its trip book; deleting it leaves the trip book in place.
   */
  @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  /**
   * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
   */
  @Column(name = "applicability")
  @Enumerated(EnumType.STRING)
  private DocumentHandlingChargesApplicability applicability;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "charges")
  private BigDecimal charges;

  /**
   * Leaves applicability, rate and charges null; calculateCharges cannot run until applicability
   * is set.
   */
  public DocumentHandlingChargesDetails(TripBook tripBook) {
    this.tripBook = tripBook;
  }

  /**
   * Runs after the row is written, so tripBook and its id must be non-null by then; the id is
   * stored as its string form.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(tripBook.getId().toString());
  }

  public void calculateCharges() {
    // Switching on a null applicability throws NullPointerException. For example, PER_TRIP with
    // rate 150.00 gives charges 150.00; any other value gives zero and ignores the rate.
    switch (this.applicability) {
      case PER_TRIP:
        this.charges = this.rate;
        break;
      default:
        this.charges = BigDecimal.ZERO;
    }
  }
}
