/*
 * Type-safe handles for the persistent attributes of FuelSurchargeDetail, used to build Criteria
 * queries and paths without string attribute names. The JPA provider fills each static field when
 * the persistence unit starts, so the fields are null before then. Inherited audit and owner
 * attributes come from the superclass metamodel. Each field's second type argument must match the
 * type of the entity field it names.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.ClauseType;
import com.dortavik.prime.billing.enums.DieselBaseRateDerivation;
import com.dortavik.prime.billing.enums.DieselBaseRateType;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.ToleranceApplicability;
import com.dortavik.prime.billing.enums.ToleranceType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

/**
 * StaticMetamodel ties this class to FuelSurchargeDetail, and the class is abstract because only
 * its static fields are used.
 */
@StaticMetamodel(FuelSurchargeDetail.class)
public abstract class FuelSurchargeDetail_ extends OwnerWiseAuditableEntity_ {

	/**
	 * volatile makes the values the provider writes at startup visible to query-building threads
	 * without further locking.
	 */
	public static volatile SingularAttribute<FuelSurchargeDetail, DieselBaseRateType> dieselBaseRateType;
	public static volatile SingularAttribute<FuelSurchargeDetail, DieselBaseRateDerivation> dieselBaseRateDerivation;
	public static volatile SingularAttribute<FuelSurchargeDetail, BigDecimal> dieselRateDifference;
	/**
	 * Only the base rate date is a DateTime; dieselBillingRateDate and specificPeriodDays are
	 * plain strings, so criteria on them compare text, not dates.
	 */
	public static volatile SingularAttribute<FuelSurchargeDetail, DateTime> dieselBaseRateDate;
	public static volatile SingularAttribute<FuelSurchargeDetail, DieselBillingPeriodType> dieselBillingPeriodType;
	public static volatile SingularAttribute<FuelSurchargeDetail, String> specificPeriodDays;
	public static volatile SingularAttribute<FuelSurchargeDetail, BigDecimal> billingDieselRate;
	public static volatile SingularAttribute<FuelSurchargeDetail, DieselBillingRateDerivation> dieselBillingRateDerivation;
	public static volatile SingularAttribute<FuelSurchargeDetail, BigDecimal> toleranceAmount;
	/**
	 * A SingularAttribute on an entity type, so queries join or navigate from here to a single
	 * TripBook.
	 */
	public static volatile SingularAttribute<FuelSurchargeDetail, TripBook> tripBook;
	public static volatile SingularAttribute<FuelSurchargeDetail, ClauseType> clauseType;
	public static volatile SingularAttribute<FuelSurchargeDetail, BigDecimal> baseDieselRate;
	public static volatile SingularAttribute<FuelSurchargeDetail, String> dieselRateApplicableCities;
	public static volatile SingularAttribute<FuelSurchargeDetail, Double> fuelComponent;
	public static volatile SingularAttribute<FuelSurchargeDetail, String> dieselBillingRateDate;
	public static volatile SingularAttribute<FuelSurchargeDetail, String> dieselRateSource;
	public static volatile SingularAttribute<FuelSurchargeDetail, Boolean> toleranceHit;
	public static volatile SingularAttribute<FuelSurchargeDetail, Double> routeKm;
	public static volatile SingularAttribute<FuelSurchargeDetail, ToleranceApplicability> toleranceApplicability;
	public static volatile SingularAttribute<FuelSurchargeDetail, BigDecimal> fuelSurcharge;
	public static volatile SingularAttribute<FuelSurchargeDetail, ToleranceType> toleranceType;
	public static volatile SingularAttribute<FuelSurchargeDetail, FuelSurchargeApplicability> fuelSurchargeApplicability;
	public static volatile SingularAttribute<FuelSurchargeDetail, Double> mileage;

}
