/*
 * Spring Data JPA repository for handover item entities keyed by Long, adding one derived query
 * for the active items of a given handover id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItemV2;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleAssetHandoverItemRepoV2 extends JpaRepository<VehicleAssetHandoverItemV2, Long> {

    List<VehicleAssetHandoverItemV2> findByVehicleAssetHandoverIdAndIsActiveIsTrue(Long handOverId);
}
