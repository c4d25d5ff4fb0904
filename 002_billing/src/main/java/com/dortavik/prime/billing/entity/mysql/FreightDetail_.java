/*
 * Static JPA metamodel for FreightDetail, whose fields the persistence provider sets at startup so
 * Criteria queries can reference freight attributes by checked type; inherited owner and audit
 * attributes come from OwnerWiseAuditableEntity_.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.ChargeBasis;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FreightDetail.class)
public abstract class FreightDetail_ extends OwnerWiseAuditableEntity_ {

  /**
   * Double here, unlike the BigDecimal money attributes, matching the entity field's type.
   */
  public static volatile SingularAttribute<FreightDetail, Double> chargeBasisQuantity;
  public static volatile SingularAttribute<FreightDetail, Double> actualWeight;
  public static volatile SingularAttribute<FreightDetail, BigDecimal> ratePerChargeBasis;
  public static volatile SingularAttribute<FreightDetail, String> customChargeBasis;
  /**
   * Singular because the entity maps a one-to-one TripBook, usable for joins in queries.
   */
  public static volatile SingularAttribute<FreightDetail, TripBook> tripBook;
  public static volatile SingularAttribute<FreightDetail, ChargeBasis> chargeBasis;
  /**
   * Holds the stored total that FreightDetail.calculateCharge derives from rate and quantity.
   */
  public static volatile SingularAttribute<FreightDetail, BigDecimal> freightCharge;

}
