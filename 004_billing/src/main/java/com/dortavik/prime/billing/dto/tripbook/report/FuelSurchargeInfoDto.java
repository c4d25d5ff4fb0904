/*
 * Holds the fuel surcharge figures for a trip-book report as a mutable data bean with no logic of
 * its own. Lombok generates its getters, setters, toString, builder and constructors.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import com.dortavik.prime.billing.enums.FSC.BasicFreightChangeCriteria;
import com.dortavik.prime.billing.enums.FSC.FuelLinkageCriteria;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes its signature. Builder fields left unset stay null.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FuelSurchargeInfoDto {
  private String fuelSurchargeApplicability;
  private String clauseType;
  private String fuelSurchargeBenefit;
  /**
   * These two are Double while the amounts below are BigDecimal, so combining them needs an
   * explicit conversion.
   */
  private Double fuelComponent;
  private Double mileage;
  private String dieselBaseRateType;
  private String dieselBaseRateDerivation;
  private DateTime dieselBaseRateDate;
  private String dieselRateApplicableCities;
  private String dieselBillingRateDerivation;
  private String dieselBillingPeriodType;
  private String specificPeriodDays;
  /**
   * A list of Joda DateTime values. It is null unless set.
   */
  private List<DateTime> dieselBillingRateDate;
  private String dieselRateSource;
  private String toleranceApplicability;
  private String toleranceType;
  private BigDecimal toleranceAmount;
  private BigDecimal dieselRateDifference;
  /**
   * Boxed Boolean, so it may be null. Unboxing it without a check throws NullPointerException.
   */
  private Boolean toleranceHit;
  private BigDecimal fuelSurcharge;
  private String fuelLinkageApplicable;
  private FuelLinkageCriteria fuelLinkageCriteria;
  private BigDecimal roundedDieselPercentChange;
  private BigDecimal contractDieselPercentChange;
  private BigDecimal contractSurchargePercentChange;
  private BigDecimal fuelLinkage;
  private BigDecimal actualDieselPercentChange;
  private BigDecimal effectiveBaseCharge;
  private BasicFreightChangeCriteria basicFreightChangeCriteria;
  private BigDecimal total;

}
