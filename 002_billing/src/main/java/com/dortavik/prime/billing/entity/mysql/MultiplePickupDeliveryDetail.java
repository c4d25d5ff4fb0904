/*
 * Holds one trip book's multiple pickup and delivery charge settings and derives the charge from
 * them. The rate and a hyphen-separated string of additional CWH codes feed calculateCharges,
 * which overwrites pickupDeliveryCharge. Nothing here reruns it, so callers must call it after
 * changing the rate, the codes or the applicability. After each insert or update a callback copies
 * the trip book's id into the inherited owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "multiple_pickup_delivery_detail")
@Auditable
public class MultiplePickupDeliveryDetail extends OwnerWiseAuditableEntity {

  @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Column(name = "applicability")
  @Enumerated(EnumType.STRING)
  private MultiplePickupDeliveryApplicability applicability;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "additional_cwh_codes")
  private String additionalCwhCodes;

  @Column(name = "pickup_delivery_charge")
  private BigDecimal pickupDeliveryCharge;

  /**
   * Splits on every hyphen, so "A-B-C" gives three codes. Trailing hyphens add no entries, but a
   * leading or doubled hyphen yields an empty code that still counts. A non-blank input gives a
   * fixed-size list, while a blank one gives an empty, growable list.
   */
  public List<String> getCwhCodes() {
    if (StringUtils.isBlank(additionalCwhCodes)) {
      return new ArrayList<>(0);
    }
    return Arrays.asList(additionalCwhCodes.split("-"));
  }

  // Charge is the rate applied once per additional CWH code.
  public void calculateCharges() {
    // Example: with any applicability other than NOT_APPLICABLE (null included), codes "A-B" and
    // rate 50 give 100. A null rate or blank codes give zero.
    if (!MultiplePickupDeliveryApplicability.NOT_APPLICABLE.equals(applicability)) {
      if (!StringUtils.isBlank(additionalCwhCodes) && rate != null) {
        pickupDeliveryCharge = rate.multiply(BigDecimal.valueOf(getCwhCodes().size()));
      } else {
        pickupDeliveryCharge = BigDecimal.ZERO;
      }
    } else {
      pickupDeliveryCharge = BigDecimal.ZERO;
    }
  }

  public boolean getMultiplePickupDeliveryChargeApplicability(){
    if (MultiplePickupDeliveryApplicability.NOT_APPLICABLE.equals(applicability)){
      return false;
    }
    return true;
  }
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }
}
