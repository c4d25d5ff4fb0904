/*
 * Criteria metamodel for PrimeBillingUser, populated by the JPA provider at startup; it has no
 * metamodel superclass, so id is declared here alongside the name and contact attributes.
 */
package com.dortavik.prime.billing.entity.mysql;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PrimeBillingUser.class)
public abstract class PrimeBillingUser_ {

	public static volatile SingularAttribute<PrimeBillingUser, String> firstName;
	public static volatile SingularAttribute<PrimeBillingUser, String> lastName;
	public static volatile SingularAttribute<PrimeBillingUser, String> contactNumber;
	public static volatile SingularAttribute<PrimeBillingUser, Long> id;
	public static volatile SingularAttribute<PrimeBillingUser, String> email;

}
