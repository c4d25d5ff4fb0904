package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.ChargeBasis;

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
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@ToString
@Table(name = "basic_freight_details")
@Auditable
public class FreightDetail extends OwnerWiseAuditableEntity {

  /**
   * tripbook against which freight detail is entered
   */
  @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  /**
   * one of the predefined charge basis/ custom charge basis
   */
  @Column(name = "charge_basis", nullable = false)
  @Enumerated(EnumType.STRING)
  private ChargeBasis chargeBasis;

  /**
   * if charge basis is custom
   */
  @Column(name = "custom_charge_basis")
  private String customChargeBasis;

  /**
   * rate per required charge basis
   */
  @Column(name = "rate_per_charge_basis", nullable = false)
  private BigDecimal ratePerChargeBasis;

  /**
   * eg. if charge basis is per tonne; charge basis quantity is quantum of tonnes
   * for which this freight detail has been entered
   */
  @Column(name = "charge_basis_quantity")
  private Double chargeBasisQuantity;

  @Column(name = "actual_weight")
  private Double actualWeight;

  /**
   * the contract route's standard quantity of the unit of measure, and the freight charge for it
   */
  @Column(name = "standard_uom_quantity")
  private BigDecimal standardUomQuantity;

  @Column(name = "standard_freight_charge")
  private BigDecimal standardFreightCharge;

  /**
   * total freight charge
   * freight charge = rate per charge basis * charge basis quantity
   */
  @Column(name = "freight_charge", nullable = false)
  private BigDecimal freightCharge;


  /**
   * Recomputes freightCharge for PER_TRIP and CUSTOM bases only; any other basis keeps the current
   * freightCharge. Always reaches into tripBook, so it must be set.
   */
  public void calculateCharge() {
    if (ChargeBasis.PER_TRIP.equals(chargeBasis)) {
      // Falls back to zero only when both values are null; otherwise the rate is copied as the
      // whole charge.
      if (freightCharge == null && ratePerChargeBasis == null) {
        freightCharge = BigDecimal.ZERO;
      } else {
        freightCharge = ratePerChargeBasis;
      }
    } else if (ChargeBasis.CUSTOM.equals(chargeBasis)) {
      if (chargeBasisQuantity == null || ratePerChargeBasis == null) {
        freightCharge = BigDecimal.ZERO;
      } else {
        // For example, a rate of 1200 and a quantity of 2.5 give 3000.0.
        freightCharge = ratePerChargeBasis
            .multiply(BigDecimal.valueOf(chargeBasisQuantity));
      }
    }
    // Runs after freightCharge is updated so the surcharge processing sees the new value.
    if (this.tripBook.getFuelSurchargeDetail() != null) {
      this.tripBook.getFuelSurchargeDetail().processFuelSurcharge();
    }
  }

  /**
   * After insert or update, ownerAssetId is set to the trip book's id. This needs a non-null
   * tripBook that already has an id.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }
}
