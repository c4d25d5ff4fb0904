package com.dortavik.prime.billing.entity.hibernate.usertype;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.joda.time.LocalTime;

/**
 * Hibernate user type storing a Joda {@link LocalTime} as millis of the day in a BIGINT column;
 * the rest of the immutable-value handling is the date-time type's.
 */
public class JodaLocalTimeAsMillis extends JodaDateTimeAsMillis {

  @Override
  public Class returnedClass() {
    return LocalTime.class;
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session,
      Object owner) throws SQLException {
    long millisOfDay = rs.getLong(names[0]);
    return rs.wasNull() ? null : LocalTime.fromMillisOfDay(millisOfDay);
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index,
      SharedSessionContractImplementor session) throws SQLException {
    if (value == null) {
      st.setNull(index, Types.BIGINT);
    } else {
      st.setLong(index, ((LocalTime) value).getMillisOfDay());
    }
  }
}
