/*
 * Service contract for the asset catalogue. It lists assets, filters them by type, and translates
 * them or maps them by asset id for a user's language.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;

import java.util.List;
import java.util.Map;

public interface VehicleAssetService {

  List<VehicleAsset> getAllAssets();

  List<VehicleAsset> getVehicleAssetsByType();

  /**
   * The map is keyed by asset id, and userLanguage selects the language applied to the assets.
   */
  Map<Long, VehicleAsset> getAssetIdVehicleAssetMap(List<VehicleAsset> vehicleAssets, String userLanguage);

  List<VehicleAsset> translate(List<VehicleAsset> vehicleAssets, String userLanguage);
}
