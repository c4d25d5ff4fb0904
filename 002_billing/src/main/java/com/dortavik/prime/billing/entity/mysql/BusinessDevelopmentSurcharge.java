/*
 * JPA entity for the business development surcharge linked one-to-one to a trip book, which
 * computes its own total from the trip book's freight charge. Callers set the charge basis, the
 * applicable flag and the rate, then call calculate. After each insert or update, a lifecycle
 * callback copies the trip book id into the owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import static java.lang.Boolean.FALSE;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.BDSurchargeBasis;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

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
import lombok.extern.slf4j.Slf4j;

@Entity
@Slf4j
@Table(name = "business_development_surcharge")
@Auditable
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "tripBook")
public class BusinessDevelopmentSurcharge extends OwnerWiseAuditableEntity {

  /**
   * Cascades persist, merge, refresh and detach but not remove, and the join column must not be
   * null.
   */
  @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Column(name = "charge_basis")
  @Enumerated(EnumType.STRING)
  private BDSurchargeBasis chargeBasis;

  @Column(name = "bd_surcharge_applicable")
  private Boolean bdSurchargeApplicable;

  @Column(name = "rate_per_charge_basis")
  private BigDecimal ratePerChargeBasis;

  @Column(name = "total")
  private BigDecimal total;


  public BusinessDevelopmentSurcharge(TripBook tripBook) {
    this.tripBook = tripBook;
  }

  /**
   * Runs after insert and update, so tripBook and its id must already be set or this throws.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(tripBook.getId().toString());
  }

  /**
   * With no freight detail or no freight charge, the surcharge is forced off with a zero total.
   * Otherwise a PERCENTAGE basis works as in this example: a 12000 charge at rate 2.5 gives 12000
   * × 2.5 / 100 = 300.00, rounded half-up to two places.
   */
  public void calculate() {
    FreightDetail freightDetail = this.tripBook.getFreightDetail();

    if (freightDetail == null || freightDetail.getFreightCharge() == null) {
      this.bdSurchargeApplicable = FALSE;
      this.total = BigDecimal.ZERO;
      return;
    }

    // Treats a null flag as false so the ternary below never unboxes null.
    this.bdSurchargeApplicable = this.bdSurchargeApplicable != null
        ? this.bdSurchargeApplicable : FALSE;

    // chargeBasis must be set, because a switch on null throws.
    switch (this.chargeBasis) {
      case PERCENTAGE:
        this.total = this.bdSurchargeApplicable ? freightDetail.getFreightCharge()
            .multiply(this.ratePerChargeBasis)
            .divide(new BigDecimal(100),2 , BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        break;
      case NOT_APPLICABLE:
        this.bdSurchargeApplicable = FALSE;
        this.total = BigDecimal.ZERO;
        break;
      default:
        throw new PrimeBillingException("Invalid charge basis for Business Development Surcharge");
    }
  }
}
