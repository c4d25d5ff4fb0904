/*
 * JPA static metamodel for the name/value entity, giving type-checked Criteria handles for its
 * trip book link and both string fields.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MiscellaneousDetail.class)
public abstract class MiscellaneousDetail_ extends OwnerWiseAuditableEntity_{

	public static volatile SingularAttribute<MiscellaneousDetail, String> fieldName;
	public static volatile SingularAttribute<MiscellaneousDetail, TripBook> tripBook;
	public static volatile SingularAttribute<MiscellaneousDetail, String> fieldValue;

}
