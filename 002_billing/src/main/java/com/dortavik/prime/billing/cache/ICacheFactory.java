package com.dortavik.prime.billing.cache;

import java.util.Map;

/**
 * Vehicle type lookups in both directions, name to code and code to name, refreshable on demand.
 */
public interface ICacheFactory {

  void refreshCache();

  Map<String, String> getVehicleTypesNamesMap();

  Map<String, String> getVehicleTypesCodesMap();
}
