/*
 * JPA static metamodel for BusinessDevelopmentSurcharge, exposing typed attribute handles for
 * criteria queries. The inherited auditing and owner attributes come from
 * OwnerWiseAuditableEntity_.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.BDSurchargeBasis;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BusinessDevelopmentSurcharge.class)
public abstract class BusinessDevelopmentSurcharge_ extends OwnerWiseAuditableEntity_ {

  public static volatile SingularAttribute<BusinessDevelopmentSurcharge, BigDecimal>            total;
  public static volatile SingularAttribute<BusinessDevelopmentSurcharge, BigDecimal>            ratePerChargeBasis;
  /**
   * Typed as the TripBook entity, so criteria queries can join or navigate to the trip book
   * instead of comparing a raw id.
   */
  public static volatile SingularAttribute<BusinessDevelopmentSurcharge, TripBook>              tripBook;
  public static volatile SingularAttribute<BusinessDevelopmentSurcharge, BDSurchargeBasis>      chargeBasis;
  public static volatile SingularAttribute<BusinessDevelopmentSurcharge, Boolean>               bdSurchargeApplicable;
}
