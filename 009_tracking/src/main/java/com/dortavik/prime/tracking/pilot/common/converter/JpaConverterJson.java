/*
 * Stores a list of NodeDto as a JSON array string and reads it back. Null passes through as null
 * in both directions. A write error yields null silently, while a read error throws and aborts the
 * entity load.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.persistence.AttributeConverter;

public class JpaConverterJson implements AttributeConverter<List<NodeDto>, String> {

  /**
   * Shared static mapper with default settings: no extra modules, and unknown JSON properties make
   * the read fail.
   */
  private final static ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public String convertToDatabaseColumn(List<NodeDto> meta) {
    if (meta == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsString(meta);
    } catch (JsonProcessingException ex) {
      // Write failures give null without any log entry.
      return null;
    }
  }

  @Override
  public List<NodeDto> convertToEntityAttribute(String dbData) {
    if (dbData == null) {
      return null;
    }
    try {
      // The array is wrapped with Arrays.asList, so the loaded list has a fixed size: add and
      // remove throw, while set works.
      return Arrays.asList(objectMapper.readValue(dbData, NodeDto[].class));
    } catch (IOException ex) {
      throw new IllegalArgumentException("Could not read stored node list", ex);
    }
  }
}
