/*
 * Converts a string-keyed map attribute to a JSON text column and back using Jackson. The
 * constructor configures the one ObjectMapper this converter holds, and both conversion methods
 * use it. Each direction turns null into null. A Jackson failure is logged and also yields null
 * instead of an exception.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.geo.GeoJsonModule;

@Converter(autoApply = true)
public class MapJpaConverterJson implements AttributeConverter<Map<String, String>, String> {

    private final static Logger log = LoggerFactory.getLogger(MapJpaConverterJson.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    public MapJpaConverterJson() {
        log.info("initialising MapJpaConverterJson");
        objectMapper.registerModule(new JodaModule());
        objectMapper.registerModule(new GeoJsonModule());
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public String convertToDatabaseColumn(Map meta) {

        if (null == meta) {
            return null;
        }

        try {
            // For example, a map with key "a" and value "1" is stored as the text {"a":"1"}.
            return objectMapper.writeValueAsString(meta);
        } catch (JsonProcessingException ex) {
            log.error("Map {}", meta, ex);
            // Returning null means the column is written empty, so the map's contents are lost
            // with only the log entry to show it.
            return null;
        }
    }

    @Override
    public Map<String, String> convertToEntityAttribute(String dbData) {
        if (null == dbData) {
            return null;
        }

        try {
            // Reading into raw Map.class gives whatever types the JSON holds, so numbers or nested
            // objects in stored text arrive as non-String values despite the declared type.
            return objectMapper.readValue(dbData, Map.class);
        } catch (IOException ex) {
            log.error("Map {}", dbData, ex);
            return null;
        }
    }
}
