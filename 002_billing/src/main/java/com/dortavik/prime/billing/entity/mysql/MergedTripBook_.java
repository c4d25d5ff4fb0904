/*
 * Static JPA metamodel that gives type-checked Criteria references to MergedTripBook's two id
 * attributes. The persistence provider assigns these fields, and inherited attributes come from
 * the parent metamodel.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MergedTripBook.class)
public abstract class MergedTripBook_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<MergedTripBook, Long> forwardTripBookId;
	public static volatile SingularAttribute<MergedTripBook, Long> returnTripBookId;

}
