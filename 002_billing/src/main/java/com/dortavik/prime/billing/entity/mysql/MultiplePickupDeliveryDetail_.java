/*
 * Declares the JPA static metamodel for MultiplePickupDeliveryDetail, with one typed attribute per
 * persisted field, for building Criteria queries without string property names. The persistence
 * provider fills these static fields when the persistence unit starts, so they are null before
 * that.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MultiplePickupDeliveryDetail.class)
public abstract class MultiplePickupDeliveryDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<MultiplePickupDeliveryDetail, BigDecimal> rate;
	public static volatile SingularAttribute<MultiplePickupDeliveryDetail, MultiplePickupDeliveryApplicability> applicability;
	public static volatile SingularAttribute<MultiplePickupDeliveryDetail, TripBook> tripBook;
	public static volatile SingularAttribute<MultiplePickupDeliveryDetail, String> additionalCwhCodes;
	public static volatile SingularAttribute<MultiplePickupDeliveryDetail, BigDecimal> pickupDeliveryCharge;
	

}
