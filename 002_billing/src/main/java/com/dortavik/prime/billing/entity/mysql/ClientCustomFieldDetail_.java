/*
 * JPA static metamodel for ClientCustomFieldDetail, which adds name, value and trip book
 * attributes to the inherited owner-wise audit attributes.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientCustomFieldDetail.class)
public abstract class ClientCustomFieldDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<ClientCustomFieldDetail, String> fieldName;
	/**
	 * Typed as the TripBook entity, so Criteria queries can join through it.
	 */
	public static volatile SingularAttribute<ClientCustomFieldDetail, TripBook> tripBook;
	public static volatile SingularAttribute<ClientCustomFieldDetail, String> fieldValue;

}
