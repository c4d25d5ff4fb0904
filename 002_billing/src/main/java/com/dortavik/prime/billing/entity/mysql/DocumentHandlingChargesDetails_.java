/*
 * JPA static metamodel for DocumentHandlingChargesDetails, giving typed attribute handles for
 * Criteria queries. The persistence provider fills these static fields at startup, matching them
 * by name to the entity's fields.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.DocumentHandlingChargesApplicability;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentHandlingChargesDetails.class)
public abstract class DocumentHandlingChargesDetails_ extends OwnerWiseAuditableEntity_ {

	/**
	 * Refers to the stored charges column, so queries see the amount from the last
	 * calculateCharges call that was saved.
	 */
	public static volatile SingularAttribute<DocumentHandlingChargesDetails, BigDecimal> charges;
	public static volatile SingularAttribute<DocumentHandlingChargesDetails, BigDecimal> rate;
	public static volatile SingularAttribute<DocumentHandlingChargesDetails, DocumentHandlingChargesApplicability> applicability;
	public static volatile SingularAttribute<DocumentHandlingChargesDetails, TripBook> tripBook;

}
