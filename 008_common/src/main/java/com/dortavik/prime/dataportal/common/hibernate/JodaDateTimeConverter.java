package com.dortavik.prime.dataportal.common.hibernate;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

/**
 * Maps the library's Joda DateTime fields (FuelPump's timestamps, AbstractEntity's created and
 * updated times) to DATETIME columns; without it Hibernate would store them as serialized blobs.
 * MySQLConfig scans this package, and the converter applies itself to every DateTime field.
 */
@Converter(autoApply = true)
public class JodaDateTimeConverter implements AttributeConverter<DateTime, Timestamp> {

  @Override
  public Timestamp convertToDatabaseColumn(DateTime dateTime) {
    return dateTime == null ? null : new Timestamp(dateTime.getMillis());
  }

  @Override
  public DateTime convertToEntityAttribute(Timestamp timestamp) {
    return timestamp == null ? null : new DateTime(timestamp.getTime());
  }
}
