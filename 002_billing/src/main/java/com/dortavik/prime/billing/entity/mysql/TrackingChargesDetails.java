/*
 * JPA entity holding one trip booking's tracking-charge settings: how the charge applies, its rate
 * and the resulting amount. Callers set applicability and rate, then call calculateCharges to fill
 * charges. After each insert or update, a lifecycle callback copies the booking's id into the
 * inherited owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.TrackingChargesApplicability;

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
import lombok.ToString;

@Getter
@Builder
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "tracking_charges_detail")
@Auditable
@ToString(exclude = "tripBook")
public class TrackingChargesDetails extends OwnerWiseAuditableEntity {

  /**
   * Cascade means persisting, merging, refreshing or detaching this row does the same to its
   * TripBook; removing this row leaves the TripBook in place.
   * EAGER means the TripBook is loaded with every tracking-charges row.
   */
  @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Enumerated(EnumType.STRING)
  @Column(name = "applicability")
  private TrackingChargesApplicability applicability;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "charges")
  private BigDecimal charges;

  /**
   * Builds a row tied to a booking, with applicability, rate and charges left null, so
   * applicability must be set before calculateCharges runs.
   */
  public TrackingChargesDetails(TripBook tripBook) {
    this.tripBook = tripBook;
  }

  /**
   * Runs after insert and update, when the booking's id has been assigned. It throws if tripBook
   * or its id is null.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }

  public void calculateCharges() {

    // Switching on a null applicability throws NullPointerException.
    switch (this.applicability) {

      // A per-trip rate is the whole charge: rate 150.00 gives charges 150.00.
      case PER_TRIP:
        this.charges = this.rate;
        break;
      // Every other applicability gives zero charges whatever the rate.
      default:
        this.charges = BigDecimal.ZERO;
        break;
    }
  }
}
