/*
 * JPA static metamodel for Plan: the provider fills each volatile static attribute when the
 * persistence unit starts, and Criteria queries use them to refer to Plan attributes type-safely
 * instead of by string.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Extending BaseAuditableEntity_ makes the inherited attributes reachable through this class too.
 */
@StaticMetamodel(Plan.class)
public abstract class Plan_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<Plan, Date> date;
	public static volatile SingularAttribute<Plan, ServiceType> serviceType;
	public static volatile SingularAttribute<Plan, String> destinationPitStop;
	public static volatile SingularAttribute<Plan, BigDecimal> revenue;
	public static volatile SingularAttribute<Plan, String> originPitStop;
	public static volatile SingularAttribute<Plan, String> clientCode;
	public static volatile SingularAttribute<Plan, Integer> version;
	public static volatile SingularAttribute<Plan, Long> numberOfTrips;

}
