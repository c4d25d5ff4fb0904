/*
 * Criteria metamodel for PodCustomFieldDetail, filled in by the JPA provider at startup; tripBook
 * is typed to the TripBook entity, so queries can join through it rather than compare ids.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PodCustomFieldDetail.class)
public abstract class PodCustomFieldDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<PodCustomFieldDetail, String> fieldName;
	public static volatile SingularAttribute<PodCustomFieldDetail, TripBook> tripBook;
	public static volatile SingularAttribute<PodCustomFieldDetail, String> fieldValue;

}
