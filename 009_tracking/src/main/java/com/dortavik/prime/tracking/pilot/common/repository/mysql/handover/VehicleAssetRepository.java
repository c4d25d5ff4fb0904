/*
 * Spring Data repository that reads the active asset catalogue, either in full or limited to a set
 * of asset types.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleAssetRepository
    extends JpaRepository<VehicleAsset, Long> {

  List<VehicleAsset> findAllByIsActiveTrue();

  /**
   * The types are matched against the constant names stored in the type column.
   */
  List<VehicleAsset> findByVehicleAssetTypeInAndIsActiveTrue(
      List<VehicleAssetType> vehicleAssetTypes);
}
