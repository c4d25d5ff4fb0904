/*
 * Stores a list of string pairs as a JSON array and reads it back with its generic type intact.
 * Null passes through unchanged. A write error yields null with no log, and a read error throws
 * IllegalArgumentException.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
import java.util.List;

import javax.persistence.AttributeConverter;

public class NodePairListConverterJson implements AttributeConverter<List<Pair<String, String>>, String> {

  private final static ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public String convertToDatabaseColumn(List<Pair<String, String>> meta) {
    if (meta == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsString(meta);
    } catch (JsonProcessingException ex) {
      return null;
    }
  }

  @Override
  public List<Pair<String, String>> convertToEntityAttribute(String dbData) {
    if (dbData == null) {
      return null;
    }
    try {
      // The anonymous TypeReference keeps the full generic type at runtime, so Jackson builds Pair
      // objects rather than plain maps for each element.
      return objectMapper.readValue(dbData, new TypeReference<List<Pair<String, String>>>() {
      });
    } catch (IOException ex) {
      // Throwing here aborts loading the entity instead of leaving the attribute null.
      throw new IllegalArgumentException("Stored value could not be read as a list of pairs", ex);
    }
  }
}
