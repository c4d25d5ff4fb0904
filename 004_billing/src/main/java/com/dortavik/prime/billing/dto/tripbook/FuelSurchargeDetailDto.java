/*
 * Holds the fuel surcharge details of a trip billing breakdown: applicability and clause settings,
 * diesel base and billing rates with how each was derived, tolerance settings and whether the
 * tolerance was hit, fuel linkage percentages, and the resulting surcharge and total. Lombok makes
 * the fields private and generates their accessors and a named all-args constructor. The
 * hand-written no-arg constructor labels the instance with the fuel surcharge section's names,
 * using setters inherited from BasicDetailDto.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.cms.enums.FuelSurchargeBenefit;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.enums.ClauseType;
import com.dortavik.prime.billing.enums.DieselBaseRateDerivation;
import com.dortavik.prime.billing.enums.DieselBaseRateType;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.FSC.BasicFreightChangeCriteria;
import com.dortavik.prime.billing.enums.FSC.FuelLinkageCriteria;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.ToleranceApplicability;
import com.dortavik.prime.billing.enums.ToleranceType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import org.joda.time.DateTime;

import static lombok.AccessLevel.PRIVATE;

@Getter
@Setter
@FieldDefaults(level = PRIVATE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
        {"id", "fuelSurchargeApplicability", "customClause", "clauseType", "fuelSurchargeBenefit",
                "fuelComponent", "mileage", "dieselBaseRateType", "dieselBaseRateDerivation",
                "dieselBaseRateDate", "dieselBaseRate", "dieselRateApplicableCities",
                "dieselBillingRateDerivation", "dieselBillingPeriodType", "dieselBillingRateDate",
                "dieselBillingRate", "specificPeriodDays", "dieselRateSource", "toleranceApplicability",
                "toleranceType", "toleranceAmount", "excludeToleranceRange", "dieselRateDifference",
                "toleranceHit", "fuelSurcharge", "fuelLinkageApplicable", "fuelLinkageCriteria",
                "roundedDieselPercentChange", "contractDieselPercentChange", "contractSurchargePercentChange",
                "fuelLinkage", "actualDieselPercentChange", "effectiveBaseCharge", "basicFreightChangeCriteria", "total", "missingFuelPrices"})))
public class FuelSurchargeDetailDto extends BasicDetailDto {
    Long id;
    FuelSurchargeApplicability fuelSurchargeApplicability;
    String customClause;
    ClauseType clauseType;
    FuelSurchargeBenefit fuelSurchargeBenefit;
    Double fuelComponent;
    Double mileage;
    DieselBaseRateType dieselBaseRateType;
    DieselBaseRateDerivation dieselBaseRateDerivation;
    DateTime dieselBaseRateDate;
    BigDecimal dieselBaseRate;
    List<String> dieselRateApplicableCities;
    DieselBillingRateDerivation dieselBillingRateDerivation;
    DieselBillingPeriodType dieselBillingPeriodType;
    // Unlike the single base rate date, this is a list, so several billing dates can be recorded.
    List<DateTime> dieselBillingRateDate;
    BigDecimal dieselBillingRate;
    String specificPeriodDays;
    String dieselRateSource;
    ToleranceApplicability toleranceApplicability;
    ToleranceType toleranceType;
    BigDecimal toleranceAmount;
    Boolean excludeToleranceRange;
    BigDecimal dieselRateDifference;
    Boolean toleranceHit;
    BigDecimal fuelSurcharge;
    String fuelLinkageApplicable;
    FuelLinkageCriteria fuelLinkageCriteria;
    BigDecimal roundedDieselPercentChange;
    BigDecimal contractDieselPercentChange;
    BigDecimal contractSurchargePercentChange;
    BigDecimal fuelLinkage;
    BigDecimal actualDieselPercentChange;
    BigDecimal effectiveBaseCharge;
    BasicFreightChangeCriteria basicFreightChangeCriteria;
    BigDecimal total;
    // Starts empty so a DTO built with the no-arg constructor returns an empty list rather than
    // null. The all-args constructor overwrites it with whatever is passed, including null.
    List<DieselRateDTO> missingFuelPrices = new ArrayList<>(0);

    // Only this constructor sets the section name, display name, dataMissing and value. Instances
    // built through the all-args constructor keep whatever BasicDetailDto's own defaults are.
    public FuelSurchargeDetailDto() {
        this.setSectionName(FieldPropertySection.FUEL_SURCHARGE_SECTION.getSectionName());
        this.setDisplayName(FieldPropertySection.FUEL_SURCHARGE_SECTION.getDisplayName());
        this.setDataMissing(false);
        this.setValue(null);
    }

}
