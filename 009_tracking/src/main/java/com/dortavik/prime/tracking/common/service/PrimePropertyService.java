package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;

import java.util.List;
import java.util.Map;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;

/**
 * The PrimePropertyService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService
 * extends it, so the one implementation serves both.
 */
public interface PrimePropertyService {
  PrimeProperty getProperty(PrimePropertyName primePropertyName);
  boolean getBoolean(PrimePropertyName primePropertyName, boolean defaultValue);
  int getInteger(PrimePropertyName primePropertyName, int defaultValue);
  List<String> getListFromCsv(PrimePropertyName name);
  List<Long> getLongList(PrimePropertyName name);
  <T> T getValueOrDefault(PrimePropertyName propName, T defVal, Class<T> type);
  <T> T getValueOrDefault(PrimePropertyName propName, String key, T defVal, Class<T> type);
  <T1, T2> Map<T1, T2> getMapOrDefault(PrimePropertyName propName, String key, Map<T1, T2> defVal, Class<T1> keyType, Class<T2> valType);
  PrimeProperty getProperty(PrimePropertyName primePropertyName, String key);
  PrimeProperty updatePropertyValue(PrimePropertyName name, String value);

  /**
   * Stores the flag as its string form, as updatePropertyValue takes every value.
   */
  default void setBoolean(PrimePropertyName name, Boolean value) {
    updatePropertyValue(name, String.valueOf(value));
  }

  /**
   * Largest extra route distance (metres) allowed for a client of this business type: industrial
   * clients have their own limit, all others share one. An unset property gives 0 (no detour).
   */
  default Long getMaximumPossibleRouteDeviationForClientType(ClientBusinessType businessType) {
    PrimePropertyName name = businessType == ClientBusinessType.INDUSTRIAL
        ? PrimePropertyName.DYNAMIC_ROUTE_DEVIATION_FOR_INDUSTRIAL_CLIENT
        : PrimePropertyName.DYNAMIC_ROUTE_DEVIATION_FOR_NON_INDUSTRIAL_CLIENT;
    return getValueOrDefault(name, 0L, Long.class);
  }
}
