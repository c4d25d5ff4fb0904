/*
 * Reads active vehicle assets from the repository and can translate their names into a requested
 * language. Translation fetches a map for all names in one call, then rewrites each asset's name
 * in place on the objects passed in. The id map is built from the translated list, so map values
 * carry translated names.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.util.ObjectUtils;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetRepository;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleAssetServiceImpl implements VehicleAssetService {

  @Autowired
  VehicleAssetRepository vehicleAssetRepository;

  @Autowired
  TranslationService translationService;

  @Override
  public List<VehicleAsset> getAllAssets() {
    return vehicleAssetRepository.findAllByIsActiveTrue();
  }

  /**
   * Returns only active assets of the VEHICLE_DOCUMENT and TOOL types; assets of any other type
   * are left out.
   */
  @Override
  public List<VehicleAsset> getVehicleAssetsByType() {
    return vehicleAssetRepository.findByVehicleAssetTypeInAndIsActiveTrue(Arrays.asList(VehicleAssetType.VEHICLE_DOCUMENT, VehicleAssetType.TOOL));
  }

  /**
   * Translation happens first, so the map holds renamed objects. When two assets share an id, the
   * later one in the list replaces the earlier.
   */
  @Override
  public Map<Long, VehicleAsset> getAssetIdVehicleAssetMap(List<VehicleAsset> vehicleAssetList, String language) {
    vehicleAssetList = translate(vehicleAssetList, language);

    Map<Long, VehicleAsset> vehicleAssetHashMap = new HashMap<>();
    for(VehicleAsset vehicleAsset: vehicleAssetList){
      vehicleAssetHashMap.put(vehicleAsset.getId(), vehicleAsset);
    }
    return vehicleAssetHashMap;
  }

  /**
   * Translation runs only when ObjectUtils.isNotEmpty accepts the list and ObjectUtils.isNotNull
   * accepts the language; otherwise the input is returned as is. Names are changed by setName on
   * the caller's own objects, and the same list is returned.
   */
  @Override
  public List<VehicleAsset> translate(List<VehicleAsset> vehicleAssetList, String language) {
    if(ObjectUtils.isNotEmpty(vehicleAssetList) && ObjectUtils.isNotNull(language)) {
      List<String> translationRequiredStrings = vehicleAssetList
              .stream()
              .map(x -> x.getName())
              .collect(Collectors.toList());
      Map<String, String> translatedTextMap = translationService.getTranslationMap(translationRequiredStrings, language);
      for(VehicleAsset vehicleAsset: vehicleAssetList) {
        vehicleAsset.setName(translationService.getTranslatedString(vehicleAsset.getName(), translatedTextMap));
      }
    }
    return vehicleAssetList;
  }

}
