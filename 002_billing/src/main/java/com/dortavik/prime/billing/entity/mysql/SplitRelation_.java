/*
 * Criteria metamodel for SplitRelation; both attributes are Long, so queries compare them with
 * TripBook ids rather than join entities.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SplitRelation.class)
public abstract class SplitRelation_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<SplitRelation, Long> parentTripBookId;
	public static volatile SingularAttribute<SplitRelation, Long> childTripBookId;

}
