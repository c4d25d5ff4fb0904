/*
 * Static JPA metamodel for FscLinkageSlab: the persistence provider fills these attributes at
 * startup, so Criteria queries can refer to the slab's fuel surcharge link, its rate and its
 * from/to bounds with checked types.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FscLinkageSlab.class)
public abstract class FscLinkageSlab_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<FscLinkageSlab, FuelSurchargeDetail> fuelSurchargeDetail;
	public static volatile SingularAttribute<FscLinkageSlab, BigDecimal> rate;
	public static volatile SingularAttribute<FscLinkageSlab, BigDecimal> from;
	public static volatile SingularAttribute<FscLinkageSlab, BigDecimal> to;

}
