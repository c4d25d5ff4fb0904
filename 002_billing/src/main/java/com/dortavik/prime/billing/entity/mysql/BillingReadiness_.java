/*
 * JPA static metamodel for BillingReadiness, giving type-checked handles to its remarks, trip book
 * id and status attributes for criteria queries. The auditing attributes come from the parent
 * metamodel, and the JPA provider fills these static fields at startup.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.BillingReadinessStatus;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BillingReadiness.class)
public abstract class BillingReadiness_ extends OwnerWiseAuditableEntity_ {

  public static volatile SingularAttribute<BillingReadiness, String>              remarks;
  public static volatile SingularAttribute<BillingReadiness, Long>                tripBookId;
  public static volatile SingularAttribute<BillingReadiness, BillingReadinessStatus> status;
}
