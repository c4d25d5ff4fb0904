/*
 * JPA static metamodel for BaseAuditableEntity, giving typed handles to the created-by and
 * last-updated-by columns for criteria queries; the persistence provider fills these fields at
 * startup.
 */
package com.dortavik.prime.billing.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link BaseAuditableEntity}
 *  
 */
@StaticMetamodel(BaseAuditableEntity.class)
public abstract class BaseAuditableEntity_ extends BaseEntity_ {

	public static volatile SingularAttribute<BaseAuditableEntity, Long> lastUpdatedBy;
	public static volatile SingularAttribute<BaseAuditableEntity, Long> createdBy;

}
