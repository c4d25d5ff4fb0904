/*
 * Static JPA metamodel for TripBookFieldProperty, giving Criteria queries typed handles to its
 * flags, names, property type and parent trip book; the provider assigns the static fields when
 * the persistence unit initializes.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.FieldPropertyType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TripBookFieldProperty.class)
public abstract class TripBookFieldProperty_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<TripBookFieldProperty, String> fieldName;
	public static volatile SingularAttribute<TripBookFieldProperty, Boolean> isValueFilled;
	public static volatile SingularAttribute<TripBookFieldProperty, FieldPropertyType> propertyType;
	public static volatile SingularAttribute<TripBookFieldProperty, Boolean> isApplicable;
	public static volatile SingularAttribute<TripBookFieldProperty, Boolean> isUserEdited;
	public static volatile SingularAttribute<TripBookFieldProperty, String> section;
	/**
	 * Single-valued association to TripBook, usable in a join or in an equality filter to pick the
	 * properties of one trip book.
	 */
	public static volatile SingularAttribute<TripBookFieldProperty, TripBook> tripBook;
	public static volatile SingularAttribute<TripBookFieldProperty, Boolean> isMandatory;

}
