/*
 * Holds the GVW surcharge for one trip book and computes its amount. Callers set the basis and
 * rate, then call calculate with the basic freight to fill charges; saving does not recompute it.
 * After each insert or update, a callback copies the trip book id into the owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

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

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "gvw_surcharge_detail")
@Auditable
@Getter
@Setter
public class GVWSurchargeDetail extends OwnerWiseAuditableEntity {

    /**
     * Cascades cover persist, merge, refresh and detach but not remove, so deleting this detail
     * leaves its trip book in place; JsonIgnore keeps the trip book out of JSON output.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
        CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "trip_book_id", nullable = false)
    @JsonIgnore
    private TripBook tripBook;

    @Column(name = "charge_basis")
    @Enumerated(EnumType.STRING)
    private GVWChargeBasis gvwChargeBasis;

    @Column(name = "rate_per_charge_basis")
    private BigDecimal ratePerChargeBasis;

    @Column(name = "charges")
    private BigDecimal charges;

    public GVWSurchargeDetail(TripBook tripBook) {
        this.tripBook = tripBook;
    }

    /**
     * Runs after the row is written, when the trip book's id has been assigned; a null trip book
     * or a null id throws here.
     */
    @PostPersist
    @PostUpdate
    void setOwnerAssetId() {
        this.setOwnerAssetId(tripBook.getId().toString());
    }

    /**
     * Charges are reset to zero first, so an unmatched basis, or a null freight under PERCENTAGE,
     * leaves zero; a null basis throws in the switch. Example: freight 1234.50 at rate 3 gives
     * 3703.50 / 100 = 37.035, rounded half-up to 37.04.
     */
    public void calculate(BigDecimal basicFreight) {
        this.setCharges(BigDecimal.ZERO);
        switch (getGvwChargeBasis()) {
            case PER_TRIP:
                this.setCharges(ratePerChargeBasis);
                break;
            case PERCENTAGE:
                Optional.ofNullable(basicFreight).ifPresent(freight -> {
                    this.setCharges(freight.multiply(ratePerChargeBasis).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
                });
                break;
            default:
                break;
        }
    }

    @Builder
    @ConstructorProperties({"tripBook", "gvwChargeBasis", "ratePerChargeBasis", "charges"})
    public GVWSurchargeDetail(final TripBook tripBook, final GVWChargeBasis gvwChargeBasis, final BigDecimal ratePerChargeBasis,
                              final BigDecimal charges) {
        this.tripBook = tripBook;
        this.gvwChargeBasis = gvwChargeBasis;
        this.ratePerChargeBasis = ratePerChargeBasis;
        this.charges = charges;
    }

    /**
     * No-argument constructor that JPA uses to create instances when it loads rows.
     */
    public GVWSurchargeDetail() {
    }
}
