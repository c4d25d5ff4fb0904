/*
 * JPA static metamodel for CwhOperatingHours, whose attributes the provider fills in at startup
 * for type-safe criteria queries; the base class supplies the inherited auditing attributes.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.prime.billing.enums.DayOfTheWeek;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CwhOperatingHours.class)
public abstract class CwhOperatingHours_ extends OwnerWiseAuditableEntity_ {

  public static volatile SingularAttribute<CwhOperatingHours, String> cwhCode;
  public static volatile SingularAttribute<CwhOperatingHours, Long> startTime;
  public static volatile SingularAttribute<CwhOperatingHours, Long> endTime;
  /**
   * Named after the Java field day, not the column day_of_week.
   */
  public static volatile SingularAttribute<CwhOperatingHours, DayOfTheWeek> day;
}
