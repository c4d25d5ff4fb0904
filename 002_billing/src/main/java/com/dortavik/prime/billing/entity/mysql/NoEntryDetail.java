/*
 * Holds the no-entry charge of one trip book: the basis, rate and instance count set on it, and
 * the charge that calculate() derives from them. After each insert or update, the owning trip
 * book's id is copied into the transient owner asset id for audit records.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.NoEntryChargeBasis;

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

/**
 * No-entry charge row for one trip book: a rate per trip or per no-entry instance.
 */
@Getter
@Builder
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "no_entry_detail")
@Auditable
@ToString(exclude = "tripBook")
public class NoEntryDetail extends OwnerWiseAuditableEntity {

  /**
   * Loaded eagerly. Persist, merge, refresh and detach cascade to the trip book, but removal does
   * not. JsonIgnore stops serialization from following the link back to the trip book.
   */
  @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Enumerated(EnumType.STRING)
  @Column(name = "charge_basis")
  private NoEntryChargeBasis noEntryChargeBasis;

  @Column(name = "rate_per_charge_basis")
  private BigDecimal ratePerChargeBasis;

  @Column(name = "no_entry_instances")
  private Integer noEntryInstances;

  @Column(name = "charges")
  private BigDecimal charges;

  /**
   * Links the detail to its trip book. All other fields stay null until they are set.
   */
  public NoEntryDetail(TripBook tripBook) {
    this.tripBook = tripBook;
  }

  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    // The trip book must already have an id at this point; a null tripBook or a null id throws
    // here.
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }

  /**
   * PER_TRIP charges the rate once, PER_INSTANCE the rate times the instances; no basis, no rate
   * or NOT_APPLICABLE give zero.
   */
  public void calculate() {
    // Reset first, so every early return leaves zero rather than an earlier amount.
    this.charges = BigDecimal.ZERO;
    if (noEntryChargeBasis == null || ratePerChargeBasis == null) {
      return;
    }
    switch (noEntryChargeBasis) {
      case PER_TRIP:
        this.charges = ratePerChargeBasis;
        break;
      case PER_INSTANCE:
        // For example, a rate of 500 with 3 instances gives 1500, and missing instances give zero.
        this.charges = noEntryInstances == null ? BigDecimal.ZERO
            : ratePerChargeBasis.multiply(BigDecimal.valueOf(noEntryInstances));
        break;
      // Any other basis keeps the zero set above.
      default:
        break;
    }
  }
}
