/*
 * Declares the JPA static metamodel for OtherChargeDetail, giving typed handles on its charges,
 * name, description and trip book attributes for Criteria queries. The persistence provider
 * assigns these fields when the persistence unit starts.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OtherChargeDetail.class)
public abstract class OtherChargeDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<OtherChargeDetail, BigDecimal> charges;
	public static volatile SingularAttribute<OtherChargeDetail, String> name;
	public static volatile SingularAttribute<OtherChargeDetail, String> description;
	public static volatile SingularAttribute<OtherChargeDetail, TripBook> tripBook;

}
