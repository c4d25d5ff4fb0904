package com.dortavik.prime.tracking.pilot.common.hibernate;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

/**
 * Stores every Joda DateTime attribute as epoch milliseconds (a BIGINT column), the form the native
 * queries of this module read and compare (e.g. column/1000 against unix_timestamp()).
 */
@Converter(autoApply = true)
public class DateTimeConverter implements AttributeConverter<DateTime, Long> {

  @Override
  public Long convertToDatabaseColumn(DateTime attribute) {
    return null == attribute ? null : attribute.getMillis();
  }

  @Override
  public DateTime convertToEntityAttribute(Long dbData) {
    return null == dbData ? null : new DateTime(dbData);
  }
}
