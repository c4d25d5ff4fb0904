/*
 * JPA static metamodel for BaseEntity, giving typed, provider-filled handles to the id, version
 * number, timestamps and active flag, so criteria queries need not name attributes by string.
 */
package com.dortavik.prime.billing.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

/**
 * Static metamodel for {@link BaseEntity}
 *  
 */
@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ {

	public static volatile SingularAttribute<BaseEntity, Integer> recordVersionNumber;
	public static volatile SingularAttribute<BaseEntity, DateTime> createdTimestamp;
	public static volatile SingularAttribute<BaseEntity, Long> id;
	public static volatile SingularAttribute<BaseEntity, Boolean> isActive;
	/**
	 * BaseAuditableEntity refreshes this on every insert and update through its lifecycle
	 * callbacks.
	 */
	public static volatile SingularAttribute<BaseEntity, DateTime> updatedTimestamp;

}
