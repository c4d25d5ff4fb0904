/*
 * Static JPA metamodel for EmailTracking: the persistence provider fills these static fields at
 * startup so Criteria queries can name its attributes with checked types instead of strings.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.prime.billing.enums.EmailType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(EmailTracking.class)
public abstract class EmailTracking_ extends BaseAuditableEntity_ {

  /**
   * Typed by the enum, so predicates compare EmailType values, not the stored text.
   */
  public static volatile SingularAttribute<EmailTracking, EmailType> emailType;
  public static volatile SingularAttribute<EmailTracking, Boolean> emailSent;
  public static volatile SingularAttribute<EmailTracking, DateTime> emailSentTimestamp;
  public static volatile SingularAttribute<EmailTracking, Long> tripBookId;

}
