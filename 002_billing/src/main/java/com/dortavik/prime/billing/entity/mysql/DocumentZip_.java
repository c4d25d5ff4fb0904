/*
 * JPA static metamodel for DocumentZip whose attributes the provider fills in for type-safe
 * criteria queries; auditing attributes come from the base metamodel.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentZip.class)
public abstract class DocumentZip_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<DocumentZip, Long> tripId;
  public static volatile SingularAttribute<DocumentZip, String> documentZipUrl;
  public static volatile SingularAttribute<DocumentZip, String> taskId;
}
