package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.BaseServiceSegregator_;
import com.dortavik.prime.billing.enums.SplitCustomFieldType;

import javax.annotation.Generated;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@Generated(value = "org.hibernate.jpamodelgen.JPAMetaModelEntityProcessor")
@StaticMetamodel(TripSplitCustomField.class)
public abstract class TripSplitCustomField_ extends BaseServiceSegregator_ {

	public static volatile SingularAttribute<TripSplitCustomField, String> fieldName;
	public static volatile SingularAttribute<TripSplitCustomField, String> clientCode;
	public static volatile SingularAttribute<TripSplitCustomField, Boolean> splitBasis;
	public static volatile SingularAttribute<TripSplitCustomField, SplitCustomFieldType> fieldType;

}
