/*
 * Converts ticket metadata between JSON strings and string-to-string maps using Gson. It also
 * checks whether a string parses as JSON using the MongoDB JSON parser.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.mongodb.util.JSON;

import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TicketMetaDataConverter {

  public Map<String, String> parseStringToMap(String metadata) {
    Gson gson = new Gson();
    Type typeOfHashMap = new TypeToken<Map<String, String>>() {
    }.getType();
    return gson.fromJson(metadata, typeOfHashMap);
  }

  public String parseMapToString(Map<String, String> metadata) {
    Gson gson = new Gson();
    return gson.toJson(metadata);
  }

  /**
   * Any exception during parsing is caught and turned into false instead of being thrown.
   */
  public boolean isValidJsonString(String json) {
    try {
      JSON.parse(json);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }
}
