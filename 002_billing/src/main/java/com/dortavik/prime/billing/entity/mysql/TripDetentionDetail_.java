/*
 * Static JPA metamodel for TripDetentionDetail, giving Criteria queries typed paths to one
 * detention record of a trip book: its warehouse code and type, calculation type, applicability,
 * rate, slab list and exclusion hours. Most measures come in prime and pod pairs of check-in and
 * check-out times, billable hours and days, closed hours and charges, beside separate manual and
 * actual charge amounts.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(TripDetentionDetail.class)
public abstract class TripDetentionDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<TripDetentionDetail, DetentionCalculationType> calculationType;
	/**
	 * The only list-valued attribute here; reaching slab details needs a join from the detention
	 * record to DetentionSlabDetail.
	 */
	public static volatile ListAttribute<TripDetentionDetail, DetentionSlabDetail> slabDetails;
	public static volatile SingularAttribute<TripDetentionDetail, BigDecimal> primeDetentionCharges;
	/**
	 * Billable durations are Integer wrappers, so hour and day counts are whole numbers and an
	 * unset column reads as null rather than zero.
	 */
	public static volatile SingularAttribute<TripDetentionDetail, Integer> podBillableDetentionDays;
	public static volatile SingularAttribute<TripDetentionDetail, Integer> podCwhClosedHours;
	public static volatile SingularAttribute<TripDetentionDetail, Integer> primeCwhClosedHours;
	/**
	 * Single-valued link to the parent TripBook, so a query can filter detention records by trip
	 * or join to trip fields.
	 */
	public static volatile SingularAttribute<TripDetentionDetail, TripBook> tripBook;
	public static volatile SingularAttribute<TripDetentionDetail, Integer> podBillableDetentionHours;
	public static volatile SingularAttribute<TripDetentionDetail, DateTime> podCheckInTimestamp;
	public static volatile SingularAttribute<TripDetentionDetail, String> cwhCode;
	public static volatile SingularAttribute<TripDetentionDetail, BigDecimal> rate;
	public static volatile SingularAttribute<TripDetentionDetail, ClientWarehouseType> cwhType;
	public static volatile SingularAttribute<TripDetentionDetail, Integer> cwhExclusionHours;
	public static volatile SingularAttribute<TripDetentionDetail, DateTime> primeCheckOutTimestamp;
	public static volatile SingularAttribute<TripDetentionDetail, Integer> primeBillableDetentionDays;
	public static volatile SingularAttribute<TripDetentionDetail, DateTime> primeCheckInTimestamp;
	public static volatile SingularAttribute<TripDetentionDetail, DetentionApplicability> applicability;
	public static volatile SingularAttribute<TripDetentionDetail, Integer> primeBillableDetentionHours;
	public static volatile SingularAttribute<TripDetentionDetail, BigDecimal> podDetentionCharges;
	public static volatile SingularAttribute<TripDetentionDetail, BigDecimal> manualDetentionCharges;
	public static volatile SingularAttribute<TripDetentionDetail, BigDecimal> actualDetentionCharges;
	public static volatile SingularAttribute<TripDetentionDetail, DateTime> podCheckOutTimestamp;

}
