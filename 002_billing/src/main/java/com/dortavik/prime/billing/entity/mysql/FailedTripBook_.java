/*
 * Declares the JPA static metamodel for FailedTripBook: one typed attribute for each persistent
 * field, which criteria queries use to refer to columns without string literals. The persistence
 * provider assigns these static fields when it starts, so they hold null before then. Each name
 * and value type must match the entity field it mirrors, or the provider cannot bind it.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Extending the base entity's metamodel mirrors the entity's own inheritance, so inherited
 * attributes are reached through this class as well.
 */
@StaticMetamodel(FailedTripBook.class)
public abstract class FailedTripBook_ extends BaseAuditableEntity_ {
  public static volatile SingularAttribute<FailedTripBook, String> serviceType;
  public static volatile SingularAttribute<FailedTripBook, Long> arrivalTimestamp;
  public static volatile SingularAttribute<FailedTripBook, String> cwhCodes;
  public static volatile SingularAttribute<FailedTripBook, String> contractRouteCode;
  public static volatile SingularAttribute<FailedTripBook, Long> planningId;
  public static volatile SingularAttribute<FailedTripBook, String> oldClientCode;
  public static volatile SingularAttribute<FailedTripBook, String> cwhIds;
  public static volatile SingularAttribute<FailedTripBook, String> newClientCode;
  public static volatile SingularAttribute<FailedTripBook, Long> journeyId;
  public static volatile SingularAttribute<FailedTripBook, String> freightType;
  public static volatile SingularAttribute<FailedTripBook, String> destinationPitStop;
  public static volatile SingularAttribute<FailedTripBook, String> tripType;
  public static volatile SingularAttribute<FailedTripBook, String> clientRoute;
  public static volatile SingularAttribute<FailedTripBook, Long> placementTime;
  public static volatile SingularAttribute<FailedTripBook, String> originPitStop;
  public static volatile SingularAttribute<FailedTripBook, String> dortavikRoute;
  public static volatile SingularAttribute<FailedTripBook, String> tripCode;
  public static volatile SingularAttribute<FailedTripBook, Long> departureTimestamp;
  public static volatile SingularAttribute<FailedTripBook, String> cityCodes;
  public static volatile SingularAttribute<FailedTripBook, String> vehicleNumber;
  public static volatile SingularAttribute<FailedTripBook, String> vehicleType;
  /**
   * The BigDecimal type matches the entity field, so sums or comparisons built from this attribute
   * stay in exact decimal.
   */
  public static volatile SingularAttribute<FailedTripBook, BigDecimal> freightCharges;
  public static volatile SingularAttribute<FailedTripBook, String> tripStatus;
  /**
   * Typed with the nested enum, so criteria comparisons on status take FailedTripBookStatus
   * constants rather than raw strings.
   */
  public static volatile SingularAttribute<FailedTripBook, FailedTripBook.FailedTripBookStatus> status;
}
