/*
 * Serves prime properties through the inherited CacheHandler, keyed by the property name alone or
 * by name and variable key joined with a slash. Reads build that key and call the inherited get.
 * getNonCachedObject is the override that turns such a key back into name and variable key and
 * loads the property from PrimePropertyService. The typed getters convert the stored value through
 * PropertyUtils or Jackson and fall back to a default supplied by the caller. Writes go to
 * PrimePropertyService first, then the inherited update is called for the same key.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.dto.PrimePropertyDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;
import com.dortavik.prime.tracking.pilot.common.util.PropertyUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheablePrimePropertyService extends CacheHandler<PrimeProperty, String> {

  private static final Logger log = LoggerFactory.getLogger(CacheablePrimePropertyService.class);

  private static final String NAMESPACE_KEY_SEPARATOR = "/";

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private ObjectMapper objectMapper;

  /**
   * init only clears the inherited cache.
   */
  @Override
  public void init() {
    clear();
  }

  @Override
  public String getCacheKey() {
    return "primePropertyCacheMap";
  }

  /**
   * Name only when variableKey is null, name/variableKey otherwise, and null when the name is
   * null; e.g. a name X with variable key 12 gives X/12.
   */
  private String getKey(PrimePropertyName primePropertyName, String variableKey) {
    String key = null;
    if (null != primePropertyName) {
      key = primePropertyName.name();
      if (null != variableKey) {
        key = key + NAMESPACE_KEY_SEPARATOR + variableKey;
      }
    }
    return key;
  }

  /**
   * Reverses getKey: keys[0] must be the exact name of a PrimePropertyName constant, otherwise
   * Enum.valueOf throws IllegalArgumentException; a key with no slash loads the property with a
   * null variable key.
   */
  @Override
  public PrimeProperty getNonCachedObject(String key) {
    log.info("Getting non cached for prime property {}", key);
    String[] keys = key.split(NAMESPACE_KEY_SEPARATOR);
    PrimePropertyName primePropertyName = PrimePropertyName.valueOf(keys[0]);
    String variableKey = null;
    if (keys.length > 1) {
      variableKey = keys[1];
    }
    return primePropertyService.getProperty(primePropertyName, variableKey);
  }

  /**
   * Both the name and the value must be set; the store write happens before the cache update, and
   * the key passed to update is built by getKey exactly as the readers build it.
   */
  public void putPrimeProperty(PrimePropertyDto primePropertyDto) {
    if (null == primePropertyDto.getPrimePropertyName()) {
      throw new IllegalArgumentException("primePropertyName is required");
    }
    if (null == primePropertyDto.getPropertyValue()) {
      throw new IllegalArgumentException("value is required");
    }
    primePropertyService.putProperty(primePropertyDto);
    update(getKey(primePropertyDto.getPrimePropertyName(), primePropertyDto.getPrimePropertyKey()));
  }

  public <T> T getValueOrDefault(PrimePropertyName primePropertyName, String variableKey, T defaultValue,
      Class<T> tClass) {
    PrimeProperty property = get(getKey(primePropertyName, variableKey), true);
    return PropertyUtils.getValueOrDefault(property, defaultValue, tClass);
  }

  public <T> List<T> getListOrDefault(PrimePropertyName primePropertyName, String variableKey, List<T> defaultList,
      Class<T> tClass) {
    PrimeProperty property = get(getKey(primePropertyName, variableKey), true);
    return PropertyUtils.getListOrDefault(property, defaultList, tClass);
  }

  public <T> Set<T> getSetOrDefault(PrimePropertyName primePropertyName, String variableKey, Set<T> defaultSet,
      Class<T> tClass) {
    PrimeProperty property = get(getKey(primePropertyName, variableKey), true);
    return PropertyUtils.getSetOrDefault(property, defaultSet, tClass);
  }

  public <T1, T2> Map<T1, T2> getMapOrDefault(PrimePropertyName primePropertyName, String variableKey, String deliminator,
      Map<T1, T2> defaultMap, Class<T1> keyClass, Class<T2> valueClass) {
    PrimeProperty property = get(getKey(primePropertyName, variableKey), true);
    return PropertyUtils.getMapOrDefault(property, deliminator, defaultMap, keyClass, valueClass);
  }

  /**
   * Unlike the PropertyUtils-based getters, parses the raw variable value as JSON into javaType; a
   * missing property gives defaultValue, and so does any parsing exception, which is also logged
   * as a warning.
   */
  public Object getValue(PrimePropertyName primePropertyName, String variableKey, JavaType javaType, Object defaultValue) {
    PrimeProperty property = getProperty(primePropertyName, variableKey);
    if (null != property) {
      String value = property.getVariableValue();
      try {
        return objectMapper.readValue(value, javaType);
      } catch (Exception ex) {
        log.warn("Failed to getPrecedenceOrder for property {} {} value {} defaultValue {}", primePropertyName, variableKey, value,
            defaultValue);
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public PrimeProperty getProperty(PrimePropertyName primePropertyName, String variableKey) {
    return get(getKey(primePropertyName, variableKey), true);
  }
}
