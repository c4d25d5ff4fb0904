package com.dortavik.prime.dataportal.example.models;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

/**
 * The caller's mapping of Joda DateTime fields to DATETIME columns. The library's entities hold
 * Joda DateTime fields and MySQLConfig registers no type for them, so without this Hibernate would
 * store them as serialized blobs (267 bytes, too long for the generated TINYBLOB). It sits in a
 * "models" package because MySQLConfig scans com.dortavik.prime.dataportal.*.models, and applies
 * itself to every DateTime field.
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
