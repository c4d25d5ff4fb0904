/*
 * Declares the JPA static metamodel for ChildSplitCharges, which gives Criteria API queries typed
 * references to the entity fields instead of string names. The persistence provider fills these
 * static fields when it builds its metamodel, so they are null before then and should only be read
 * once the persistence unit is up.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Extends the base metamodel so that attributes inherited from BaseAuditableEntity also resolve
 * through this class, mirroring the entity's own hierarchy.
 */
@StaticMetamodel(ChildSplitCharges.class)
public abstract class ChildSplitCharges_ extends BaseAuditableEntity_ {

	/**
	 * Each attribute name must match an entity field name exactly, not its column name; the
	 * declaration order here does not follow the entity and carries no meaning.
	 */
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> incidentalRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> greenTaxRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> loadingUnloadingCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> documentHandlingChargesRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> basicFreightRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> incidentalCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> multiplePickupDeliveryRatio;
	/**
	 * Typed as Long, so a predicate on this attribute compares against Long values rather than
	 * BigDecimal.
	 */
	public static volatile SingularAttribute<ChildSplitCharges, Long> tripBookId;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> detentionRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> gvwSurchargeRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> fscRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> detentionCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> basicFreightCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> totalCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> otherCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> totalRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> businessDevelopmentSurchargeRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> noEntryRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> otherRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> fscCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> trackingChargesRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> loadingUnloadingRatio;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> multiplePickupDeliveryCharge;
	public static volatile SingularAttribute<ChildSplitCharges, BigDecimal> greenTaxCharge;

}
