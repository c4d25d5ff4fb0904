/*
 * Spring Data repository for VehicleAssetHandoverItem; its derived query returns a handover's
 * active items, newest created timestamp first, or an empty list.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VehicleAssetHandoverItemRepo extends JpaRepository<VehicleAssetHandoverItem, Long> {

  List<VehicleAssetHandoverItem> findByVehicleAssetHandoverIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(Long vehicleAssetHandoverId);

}
