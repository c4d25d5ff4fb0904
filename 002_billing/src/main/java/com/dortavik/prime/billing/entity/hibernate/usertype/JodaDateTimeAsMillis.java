/*
 * Maps a Joda DateTime to a single BIGINT column of epoch millis. nullSafeSet writes getMillis(),
 * and nullSafeGet reads the long back into a DateTime. Because the value is treated as immutable,
 * deepCopy, disassemble, assemble and replace all hand back the same instance.
 */
package com.dortavik.prime.billing.entity.hibernate.usertype;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.DateTime;

/**
 * Hibernate user type storing a Joda {@link DateTime} as epoch millis in a BIGINT column.
 * Read values are in the default time zone.
 */
public class JodaDateTimeAsMillis implements UserType {

  /**
   * One column per property, typed BIGINT.
   */
  private static final int[] SQL_TYPES = {Types.BIGINT};

  @Override
  public int[] sqlTypes() {
    return SQL_TYPES;
  }

  @Override
  public Class returnedClass() {
    return DateTime.class;
  }

  @Override
  public boolean equals(Object x, Object y) {
    return Objects.equals(x, y);
  }

  @Override
  public int hashCode(Object x) {
    return Objects.hashCode(x);
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session,
      Object owner) throws SQLException {
    // getLong returns 0 for SQL NULL, so wasNull must be checked afterwards to tell a real epoch 0
    // from a missing value.
    long millis = rs.getLong(names[0]);
    return rs.wasNull() ? null : new DateTime(millis);
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index,
      SharedSessionContractImplementor session) throws SQLException {
    if (value == null) {
      // Writes an SQL NULL typed as BIGINT, not 0, so that reading it back gives null.
      st.setNull(index, Types.BIGINT);
    } else {
      st.setLong(index, ((DateTime) value).getMillis());
    }
  }

  @Override
  public Object deepCopy(Object value) {
    // DateTime and LocalTime are immutable
    return value;
  }

  @Override
  public boolean isMutable() {
    // Tells Hibernate the value is never changed in place, so a change only shows when the
    // property is given a new instance.
    return false;
  }

  @Override
  public Serializable disassemble(Object value) {
    // DateTime is Serializable, so the instance goes into the cache as is.
    return (Serializable) value;
  }

  @Override
  public Object assemble(Serializable cached, Object owner) {
    return cached;
  }

  @Override
  public Object replace(Object original, Object target, Object owner) {
    return original;
  }
}
