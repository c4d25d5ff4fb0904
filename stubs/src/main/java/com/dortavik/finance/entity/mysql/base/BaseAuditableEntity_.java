// Stand-in for the maker's finance library: static JPA metamodel of BaseAuditableEntity (only the members this project calls).
package com.dortavik.finance.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseAuditableEntity.class)
public abstract class BaseAuditableEntity_ extends BaseEntity_ {
  public static volatile SingularAttribute<BaseAuditableEntity, Long> createdBy;
  public static volatile SingularAttribute<BaseAuditableEntity, Long> lastUpdatedBy;
}
