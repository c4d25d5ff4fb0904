/*
 * Stores an AbstractInterval entity attribute as a JSON string column and rebuilds it on load;
 * autoApply puts it on every attribute of that type. The mapper is set up once in the constructor
 * with the Joda and GeoJSON modules and ignores unknown JSON properties. The two directions fail
 * differently: a failed write is logged and stores null, while a failed read is logged and throws,
 * which aborts loading the entity.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.AbstractInterval;

import java.io.IOException;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.geo.GeoJsonModule;

@Converter(autoApply = true)
public class AbstractIntervalJpaConverterJson implements AttributeConverter<AbstractInterval, String> {

  private static final Logger log =
      LoggerFactory.getLogger(AbstractIntervalJpaConverterJson.class);

  /**
   * One mapper per converter instance, set up in the constructor before any conversion call.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  public AbstractIntervalJpaConverterJson() {
    log.info("initialising AbstractIntervalJpaConverterJson");
    objectMapper.registerModule(new JodaModule());
    objectMapper.registerModule(new GeoJsonModule());
    // Stored JSON that has fields with no matching property still reads, and those fields are
    // dropped.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public String convertToDatabaseColumn(AbstractInterval interval) {
    if (null == interval) {
      return null;
    }
    try {
      return objectMapper.writeValueAsString(interval);
    } catch (JsonProcessingException ex) {
      log.error("Interval {}", interval, ex);
    }
    // Reached only after a serialisation error, so the column is written as null and the interval
    // is lost on the next load.
    return null;
  }

  @Override
  public AbstractInterval convertToEntityAttribute(String dbData) {
    if (null == dbData) {
      return null;
    }
    try {
      return objectMapper.readValue(dbData, AbstractInterval.class);
    } catch (IOException ex) {
      log.error("Map {}", dbData, ex);
      // The cause is kept in the exception, so the underlying Jackson error stays visible to the
      // caller.
      throw new IllegalArgumentException("Unable to read stored interval JSON", ex);
    }
  }
}
