/*
 * JPA static metamodel for ChangeLog. Both change log attributes are typed String because they map
 * the stored JSON columns, not the list views that the entity's accessors return.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeLog.class)
public abstract class ChangeLog_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<ChangeLog, String>    propertyChangeLogs;
	public static volatile SingularAttribute<ChangeLog, String>    billingComponentChangeLogs;
	public static volatile SingularAttribute<ChangeLog, String>    journeyId;
	public static volatile SingularAttribute<ChangeLog, BigDecimal> totalChange;
	public static volatile SingularAttribute<ChangeLog, Long>    tripBookId;

}
