/*
 * JPA static metamodel for JodaLocalTimeAsMillis. It exposes the mutable property as a typed
 * attribute for criteria queries, and the persistence provider fills this field at startup.
 */
package com.dortavik.prime.billing.entity.hibernate.usertype;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Staitc metamodel for {@link JodaLocalTimeAsMillis}
 *
 */
@StaticMetamodel(JodaLocalTimeAsMillis.class)
public abstract class JodaLocalTimeAsMillis_ {

  public static volatile SingularAttribute<JodaLocalTimeAsMillis, Boolean> mutable;
}
