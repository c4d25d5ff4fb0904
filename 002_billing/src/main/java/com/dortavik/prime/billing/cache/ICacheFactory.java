package com.dortavik.prime.billing.cache;

import com.dortavik.finance.dto.PrimeLocationResponseDTO;

import java.util.Map;

/**
 * Vehicle type lookups in both directions, name to code and code to name, refreshable on demand.
 */
public interface ICacheFactory {

  void refreshCache();

  Map<String, String> getVehicleTypesNamesMap();

  Map<String, String> getVehicleTypesCodesMap();

  /**
   * Prime locations (pit stops) by code, as vehicle tracking lists them.
   */
  Map<String, PrimeLocationResponseDTO> getPrimeLocationMap();
}
