/*
 * Declares three lookups, each returning a List: two take a vehicle number string, and
 * getAllWorkshops takes no arguments.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.DocumentAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.WorkshopDto;

import java.util.List;

public interface AssetTrackingApiService {

  List<DocumentAssetDto> getDocumentAssetForVehicle(String vehicleNumber);

  List<WorkshopDto> getAllWorkshops();

  List<String> getTyrePositionsForVehicle(String vehicleNumber);
}
