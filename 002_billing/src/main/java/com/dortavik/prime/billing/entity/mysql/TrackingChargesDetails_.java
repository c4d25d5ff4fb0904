/*
 * JPA static metamodel for the tracking-charges entity, giving typed attribute handles for
 * Criteria queries. The persistence provider fills these static fields at startup, so they are
 * null before then.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.TrackingChargesApplicability;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TrackingChargesDetails.class)
public abstract class TrackingChargesDetails_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<TrackingChargesDetails, BigDecimal> charges;
	public static volatile SingularAttribute<TrackingChargesDetails, BigDecimal> rate;
	public static volatile SingularAttribute<TrackingChargesDetails, TrackingChargesApplicability> applicability;
	/**
	 * Handle for the booking association, used in Criteria joins or equality predicates.
	 */
	public static volatile SingularAttribute<TrackingChargesDetails, TripBook> tripBook;

}
