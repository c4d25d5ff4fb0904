/*
 * Lets JPA store an AlertDetails attribute as a JSON string column and read it back, using one
 * Jackson mapper with Joda support so date-time fields round-trip. Neither direction throws on a
 * Jackson failure: each logs the error and falls back to a default value.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.converter;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.dortavik.prime.tracking.vehicle.common.dto.AlertDetails;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import lombok.extern.slf4j.Slf4j;

@Converter
@Slf4j
public class AlertDetailsJsonConverter implements AttributeConverter<AlertDetails, String> {
  /**
   * Static, so every converter instance shares it; a configured ObjectMapper can be used from many
   * threads, and JodaModule lets Joda types be written and read.
   */
  private static final ObjectMapper objectMapper =
      new ObjectMapper()
          .registerModule(new JodaModule());

  @Override
  public String convertToDatabaseColumn(AlertDetails alertDetails) {
    try {
      return objectMapper.writeValueAsString(alertDetails);
    } catch (JsonProcessingException e) {
      log.error("Exception while converting dto {} to json", alertDetails, e);
      // A failed write stores an empty string, which the read side cannot parse, so that row later
      // loads as a blank AlertDetails.
      return "";
    }
  }

  @Override
  public AlertDetails convertToEntityAttribute(String dbData) {
    try {
      return objectMapper.readValue(dbData, AlertDetails.class);
    } catch (IOException e) {
      log.error("Exception while converting json {} to dto", dbData, e);
      // Unparseable JSON yields a new empty AlertDetails rather than null, so the entity still
      // loads.
      return new AlertDetails();
    }
  }
}
