/*
 * JPA static metamodel for the loading/unloading detail entity: the persistence provider fills
 * these static attribute handles at startup so Criteria queries can name entity fields in a
 * type-checked way instead of by strings. Inherited audit and owner attributes come from the
 * parent metamodel class.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.LoadingUnloadingUomType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LoadingUnloadingDetail.class)
public abstract class LoadingUnloadingDetail_ extends OwnerWiseAuditableEntity_ {

	/**
	 * Enum attributes are typed to their enum, so criteria predicates compare them against enum
	 * constants, matching the string-stored column values.
	 */
	public static volatile SingularAttribute<LoadingUnloadingDetail, LoadingUnloadingChargeType> cwhChargeType;
	public static volatile SingularAttribute<LoadingUnloadingDetail, LoadingUnloadingUomType> uomType;
	/**
	 * Handle for the many-to-one association, usable in joins from a detail to its trip book.
	 */
	public static volatile SingularAttribute<LoadingUnloadingDetail, TripBook> tripBook;
	public static volatile SingularAttribute<LoadingUnloadingDetail, String> cwhCode;
	public static volatile SingularAttribute<LoadingUnloadingDetail, BigDecimal> podCharges;
	public static volatile SingularAttribute<LoadingUnloadingDetail, LoadingUnloadingChargeApplicability> unloadingApplicability;
	public static volatile SingularAttribute<LoadingUnloadingDetail, LoadingUnloadingChargeType> loadingChargeType;
	public static volatile SingularAttribute<LoadingUnloadingDetail, ClientWarehouseType> cwhType;
	public static volatile SingularAttribute<LoadingUnloadingDetail, BigDecimal> fixedCharges;
	public static volatile SingularAttribute<LoadingUnloadingDetail, LoadingUnloadingChargeApplicability> loadingApplicability;
	public static volatile SingularAttribute<LoadingUnloadingDetail, LoadingUnloadingChargeType> unloadingChargeType;
	public static volatile SingularAttribute<LoadingUnloadingDetail, BigDecimal> uomRate;
	public static volatile SingularAttribute<LoadingUnloadingDetail, ClientWarehouseActivityType> activityType;
	public static volatile SingularAttribute<LoadingUnloadingDetail, Double> uomQuantity;

}
