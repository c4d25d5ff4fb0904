package com.dortavik.prime.billing.entity.mysql.base;

import com.dortavik.cms.constants.ServiceType;

import javax.annotation.Generated;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@Generated(value = "org.hibernate.jpamodelgen.JPAMetaModelEntityProcessor")
@StaticMetamodel(BaseServiceSegregator.class)
public abstract class BaseServiceSegregator_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<BaseServiceSegregator, ServiceType> serviceType;

}
