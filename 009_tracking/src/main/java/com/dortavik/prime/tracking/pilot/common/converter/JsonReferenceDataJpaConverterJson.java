/*
 * Stores a ReferenceData attribute as a JSON string column; autoApply puts it on every attribute
 * of that type. The mapper is set up like the interval converter's: Joda and GeoJSON modules, with
 * unknown properties ignored. Unlike that converter, failures in both directions are logged and
 * become null, so unreadable JSON loads as a null attribute instead of stopping the entity load.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;

import java.io.IOException;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.geo.GeoJsonModule;

@Converter(autoApply = true)
public class JsonReferenceDataJpaConverterJson implements AttributeConverter<ReferenceData, String> {

  private static final Logger log = LoggerFactory.getLogger(JsonReferenceDataJpaConverterJson.class);

  private final ObjectMapper objectMapper = new ObjectMapper();

  public JsonReferenceDataJpaConverterJson() {
    log.info("initialising MapJpaConverterJson");
    objectMapper.registerModule(new JodaModule());
    objectMapper.registerModule(new GeoJsonModule());
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public String convertToDatabaseColumn(ReferenceData meta) {
    if (null == meta) {
      return null;
    }
    try {
      return objectMapper.writeValueAsString(meta);
    } catch (JsonProcessingException ex) {
      log.error("Map {}", meta, ex);
    }
    // Reached only after a serialisation error, so the column is written as null.
    return null;
  }

  @Override
  public ReferenceData convertToEntityAttribute(String dbData) {
    if (null == dbData) {
      return null;
    }
    try {
      return objectMapper.readValue(dbData, ReferenceData.class);
    } catch (IOException ex) {
      log.error("Map {}", dbData, ex);
      // A column that cannot be parsed gives a null attribute; if the entity is saved again, the
      // column is written as null.
      return null;
    }
  }
}
