/*
 * JPA static metamodel for ChildSplitCustomField, which lets Criteria queries name its attributes
 * in a type-checked way. Base auditable attributes come from the parent metamodel class.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.prime.billing.enums.SplitCustomFieldType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChildSplitCustomField.class)
public abstract class ChildSplitCustomField_ extends BaseAuditableEntity_ {
	/**
	 * The persistence provider assigns these attributes when it initialises, so they stay null
	 * before that.
	 */
	public static volatile SingularAttribute<ChildSplitCustomField, String> fieldName;
	public static volatile SingularAttribute<ChildSplitCustomField, Boolean> isSplitBasis;
	public static volatile SingularAttribute<ChildSplitCustomField, SplitCustomFieldType> fieldType;
	public static volatile SingularAttribute<ChildSplitCustomField, String> fieldValue;
	public static volatile SingularAttribute<ChildSplitCustomField, Long> tripBookId;
}
