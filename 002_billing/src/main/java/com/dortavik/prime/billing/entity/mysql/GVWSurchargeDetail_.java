/*
 * Static JPA metamodel for GVWSurchargeDetail: the persistence provider assigns these attributes
 * at startup, so Criteria queries can refer to charges, rate, charge basis and trip book with
 * checked types.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GVWSurchargeDetail.class)
public abstract class GVWSurchargeDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<GVWSurchargeDetail, BigDecimal> charges;
	public static volatile SingularAttribute<GVWSurchargeDetail, BigDecimal> ratePerChargeBasis;
	public static volatile SingularAttribute<GVWSurchargeDetail, GVWChargeBasis> gvwChargeBasis;
	/**
	 * Usable as a join path to reach the trip book's own attributes in queries.
	 */
	public static volatile SingularAttribute<GVWSurchargeDetail, TripBook> tripBook;

}
