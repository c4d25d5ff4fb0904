/*
 * Stores one trip book's fuel surcharge terms as a JPA entity and computes the surcharge amount
 * from them. processFuelSurcharge picks a path by freight type, applicability and billing diesel
 * rate. It then turns the diesel rate difference into a percentage of the base rate and applies
 * the optional tolerance check. The percentage then goes to calculateCharge, which uses either a
 * fuel-component formula or a litres-times-rate-difference formula, and the result is copied into
 * total. The entity owns its slab list, which setSlabValues rebuilds in place, and after each
 * insert or update the trip book id is copied into the owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.enums.FuelSurchargeBenefit;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.dto.SlabDTO;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.entity.mysql.converter.DieselRateDTOConverter;
import com.dortavik.prime.billing.enums.ClauseType;
import com.dortavik.prime.billing.enums.DieselBaseRateDerivation;
import com.dortavik.prime.billing.enums.DieselBaseRateType;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.FSC.BasicFreightChangeCriteria;
import com.dortavik.prime.billing.enums.FSC.FuelLinkageCriteria;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.ToleranceApplicability;
import com.dortavik.prime.billing.enums.ToleranceType;
import com.dortavik.prime.billing.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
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

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

/**
 * Persisted to fuel_surcharge. The trip book link is required (non-null join column), and both
 * processFuelSurcharge and the post-persist/post-update hook dereference it, so it must be set
 * before either runs.
 */
@Getter
@Setter
@Builder
@ToString(exclude = {"tripBook", "slabs"})
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "fuel_surcharge")
@Auditable
public class FuelSurchargeDetail extends OwnerWiseAuditableEntity {

  /**
   * Cascades all operations but remove to the trip book and is kept out of JSON output.
   */
  @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  // Decides the path in processFuelSurcharge: manual input keeps the stored amount and
  // NOT_APPLICABLE yields zero. getApplicability treats NOT_APPLICABLE and
  // CLIENT_ALIGNED_BASE_RATE_REVISION as off.
  @Column(name = "applicability", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private FuelSurchargeApplicability fuelSurchargeApplicability;

  // COMPONENT_CLAUSE selects the freight-charge-times-component formula in calculateCharge; any
  // other value, including null, selects the litres-based formula.
  @Column(name = "clause_type", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private ClauseType clauseType;

  // Read as a percentage of the freight charge in calculateCharge, e.g. 40 for 40%.
  @Column(name = "fuel_component")
  private Double fuelComponent;

  // Read as kilometres per litre: routeKm divided by it gives the litres of diesel used.
  @Column(name = "mileage")
  private Double mileage;

  @Column(name = "diesel_base_rate_type", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private DieselBaseRateType dieselBaseRateType;

  @Column(name = "diesel_base_rate_derivation", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private DieselBaseRateDerivation dieselBaseRateDerivation;

  @Column(name = "diesel_base_rate_date")
  private DateTime dieselBaseRateDate;

  // Divisor for the diesel change percentage, so it must be set and non-zero whenever a surcharge
  // is computed, or the division throws ArithmeticException.
  @Column(name = "base_diesel_rate")
  private BigDecimal baseDieselRate;

  @Column(name = "diesel_rate_applicable_cities")
  private String dieselRateApplicableCities;

  @Column(name = "diesel_billing_rate_derivation", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private DieselBillingRateDerivation dieselBillingRateDerivation;

  @Column(name = "diesel_billing_period_type", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private DieselBillingPeriodType dieselBillingPeriodType;

  @Column(name = "specific_period_days")
  private String specificPeriodDays;

  @Column(name = "diesel_billing_rate_date")
  private String dieselBillingRateDate;

  // Null or zero here skips the calculation and gives a zero surcharge.
  @Column(name = "billing_diesel_rate")
  private BigDecimal billingDieselRate;

  @Column(name = "diesel_rate_source")
  private String dieselRateSource;

  @Column(name = "route_km")
  private Double routeKm;

  @Column(name = "tolerance_applicability", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private ToleranceApplicability toleranceApplicability;

  @Column(name = "tolerance_type")
  @Enumerated(value = EnumType.STRING)
  private ToleranceType toleranceType;

  // Compared inclusively against the absolute rupee difference or the absolute percentage,
  // depending on toleranceType.
  @Column(name = "tolerance_amount")
  private BigDecimal toleranceAmount;

  // Kept with its sign, so a drop in the diesel price yields a negative surcharge in both
  // formulas.
  @Column(name = "diesel_rate_difference")
  private BigDecimal dieselRateDifference;

  // Set to false when the change stays within tolerance and true when it exceeds it; left
  // unchanged when no tolerance check runs.
  @Column(name = "tolerance_hit")
  private Boolean toleranceHit;

  @Column(name = "fuel_surcharge", nullable = false)
  private BigDecimal fuelSurcharge;

  @Column(name = "custom_clause")
  private String customClause;

  @Column(name = "fuel_surcharge_benefit")
  @Enumerated(value = EnumType.STRING)
  private FuelSurchargeBenefit fuelSurchargeBenefit;

  @Column(name = "deduct_tolerance")
  private Boolean deductTolerance;

  @Column(name = "fuel_linkage_applicable")
  private String fuelLinkageApplicable;

  @Column(name = "fuel_linkage_criteria")
  @Enumerated(value = EnumType.STRING)
  private FuelLinkageCriteria fuelLinkageCriteria;

  @Column(name = "rounded_diesel_percent_change")
  private BigDecimal roundedDieselPercentChange;

  @Column(name = "contract_diesel_percent_change")
  private BigDecimal contractDieselPercentChange;

  @Column(name = "contract_surcharge_percent_change")
  private BigDecimal contractSurchargePercentChange;

  @Column(name = "fuel_linkage")
  private BigDecimal fuelLinkage;

  @Column(name = "actual_diesel_percent_change")
  private BigDecimal actualDieselPercentChange;

  @Column(name = "effective_base_charge")
  private BigDecimal effectiveBaseCharge;

  @Column(name = "basic_freight_change_criteria")
  @Enumerated(value = EnumType.STRING)
  private BasicFreightChangeCriteria basicFreightChangeCriteria;

  /**
   * The fuel surcharge amount that counts into the trip book's total charges.
   */
  @Column(name = "total")
  private BigDecimal total;

  /**
   * Diesel rates (city, source, date) that the billing rate needed but the diesel master lacked.
   */
  @Column(name = "missing_fuel_prices", columnDefinition = "TEXT")
  @Convert(converter = DieselRateDTOConverter.class)
  private List<DieselRateDTO> missingFuelPrices;

  /**
   * Fuel linkage slabs: the rate that applies for a range of diesel change.
   */
  @OneToMany(mappedBy = "fuelSurchargeDetail", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<FscLinkageSlab> slabs = new ArrayList<>();

  public void processFuelSurcharge() {
    // Spot freight never carries a surcharge, whatever the other settings; this also loads the
    // lazily fetched trip book.
    if (tripBook.getFreightType().equals(FreightType.SPOT)) {
      this.fuelSurcharge = BigDecimal.ZERO;
    } else if (fuelSurchargeApplicability
        == FuelSurchargeApplicability.APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION) {
      // A manual surcharge is imported as an amount (updateManualFuelSurcharge) and kept as is.
      this.fuelSurcharge = this.fuelSurcharge != null ? this.fuelSurcharge : BigDecimal.ZERO;
    } else if (this.billingDieselRate != null && this.billingDieselRate
        .compareTo(BigDecimal.ZERO) != 0) {
      if (fuelSurchargeApplicability == FuelSurchargeApplicability.NOT_APPLICABLE) {
        this.fuelSurcharge = BigDecimal.ZERO;
      } else {
        // Scale 4 before multiplying by 100 keeps two decimal places of percent: a difference of 5
        // on a base of 90 gives 0.0556, i.e. 5.5600%.
        BigDecimal differencePercentage = this.dieselRateDifference
            .divide(this.baseDieselRate, 4, RoundingMode.HALF_UP)
            .multiply(BigDecimal.valueOf(100));

        // Without a tolerance amount the check is skipped and the charge is always computed.
        if (ToleranceApplicability.APPLICABLE.equals(toleranceApplicability)
            && toleranceAmount != null) {
          // checkTolerance returns true when the change is within tolerance, and that case zeroes
          // the surcharge.
          if (checkTolerance(differencePercentage)) {
            this.fuelSurcharge = BigDecimal.ZERO;
            this.toleranceHit = false;
          } else {
            this.toleranceHit = true;
            calculateCharge(differencePercentage);
          }
        } else {
          calculateCharge(differencePercentage);
        }
      }
    } else {
      this.fuelSurcharge = BigDecimal.ZERO;
    }
    // total mirrors fuelSurcharge on every path, so it is zero whenever no surcharge applies.
    this.total = this.fuelSurcharge;
  }

  /**
   * True when a diesel rate of a day before today (IST) is missing: such a rate will not come
   * later by itself, so the surcharge cannot be complete.
   */
  public boolean isPastRateMissing() {
    if (CollectionUtils.isEmpty(missingFuelPrices)) {
      return false;
    }
    // Rate dates are epoch milliseconds. Any dated rate before midnight IST today counts, and
    // entries without a date are ignored.
    long startOfToday = DateTime.now(Constants.IST_ZONE).withTimeAtStartOfDay().getMillis();
    return missingFuelPrices.stream()
        .anyMatch(rate -> rate.getDate() != null && rate.getDate() < startOfToday);
  }

  /**
   * Replaces the slabs by ones built from the given values (value becomes the slab rate).
   */
  public void setSlabValues(List<SlabDTO> slabValues) {
    // Objects made through the Lombok builder skip the field initializer (there is no
    // @Builder.Default), so slabs can be null here.
    if (this.slabs == null) {
      this.slabs = new ArrayList<>();
    }
    // Clearing the existing list instead of assigning a new one keeps the collection the entity
    // manages, so orphanRemoval deletes the dropped slabs. Null or empty input leaves no slabs.
    this.slabs.clear();
    if (!CollectionUtils.isEmpty(slabValues)) {
      // Each slab gets this entity as its owner, which the mappedBy side needs in order to write
      // the foreign key.
      this.slabs.addAll(slabValues.stream().map(slab -> new FscLinkageSlab(this, slab))
          .collect(Collectors.toList()));
    }
  }

  private void calculateCharge(BigDecimal differencePercentage) {
    if (ClauseType.COMPONENT_CLAUSE.equals(clauseType)) {
      FreightDetail freightDetail = tripBook.getFreightDetail();
      // Example: freight charge 50000, component 40 and a change of 5.56% give 50000 × 40 × 5.56 /
      // 10000 = 1112.00. A null freight charge or component gives zero.
      if (freightDetail.getFreightCharge() != null && this.fuelComponent != null) {
        // fuel component and difference are both percentages, hence the division by 100 * 100
        this.fuelSurcharge = freightDetail.getFreightCharge()
            .multiply(BigDecimal.valueOf(this.fuelComponent))
            .multiply(differencePercentage)
            .divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_UP);
      } else {
        this.fuelSurcharge = BigDecimal.ZERO;
      }
    } else {
      if (this.mileage != null && this.routeKm != null) {
        // Example: 1000 km at 4 km per litre is 250 litres, and with a rate difference of 5 the
        // surcharge is 1250. Unlike the component formula's two places, no scale is fixed here.
        Double dieselInLitres = this.routeKm / this.mileage;
        this.fuelSurcharge = this.dieselRateDifference
            .multiply(BigDecimal.valueOf(dieselInLitres));
      } else {
        this.fuelSurcharge = BigDecimal.ZERO;
      }
    }
  }

  private Boolean checkTolerance(BigDecimal differencePercentage) {
    // compareTo != 1 means less than or equal, so a difference exactly equal to the tolerance
    // still counts as within it. For example, a difference of -1.5 against a rupee tolerance of 2
    // is within.
    if (ToleranceType.RUPEE.equals(this.toleranceType)
        && this.dieselRateDifference.abs().compareTo(this.toleranceAmount) != 1) {
      return true;
    } else if (ToleranceType.PERCENTAGE.equals(this.toleranceType)
        && differencePercentage.abs().compareTo(this.toleranceAmount) != 1) {
      return true;
    }
    // Any other tolerance type, including null, counts as exceeding tolerance.
    return false;
  }

  public boolean getApplicability() {
    // Any other value, including a null applicability, counts as applicable.
    return !FuelSurchargeApplicability.NOT_APPLICABLE
        .equals(this.fuelSurchargeApplicability)
        && !FuelSurchargeApplicability.CLIENT_ALIGNED_BASE_RATE_REVISION
        .equals(this.fuelSurchargeApplicability);
  }

  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    // Copies the trip book id into the owner asset id inherited from OwnerWiseAuditableEntity
    // after every insert and update.
    this.setOwnerAssetId(tripBook.getId().toString());
  }

}
