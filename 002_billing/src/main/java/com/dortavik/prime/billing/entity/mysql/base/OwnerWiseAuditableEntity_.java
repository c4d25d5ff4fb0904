package com.dortavik.prime.billing.entity.mysql.base;

import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link OwnerWiseAuditableEntity}
 *  
 */
@StaticMetamodel(OwnerWiseAuditableEntity.class)
public abstract class OwnerWiseAuditableEntity_ extends BaseAuditableEntity_ {

}
