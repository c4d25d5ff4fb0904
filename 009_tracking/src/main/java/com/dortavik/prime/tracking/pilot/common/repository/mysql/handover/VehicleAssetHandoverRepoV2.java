/*
 * Spring Data JPA repository for handover entities keyed by Long, whose derived queries all
 * require isActive to be true. The Top1 queries sort by created timestamp descending, so they
 * return the newest matching row, or null when no row matches.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverV2;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleAssetHandoverRepoV2 extends JpaRepository<VehicleAssetHandoverV2, Long> {

	VehicleAssetHandoverV2 findByIdAndIsActiveIsTrue(Long id);

	VehicleAssetHandoverV2 findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber, VehicleAssetHandoverStatus status);
	VehicleAssetHandoverV2 findTop1ByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber);
	/**
	 * Adds a toUserId match to the vehicle-and-status lookup above.
	 */
	VehicleAssetHandoverV2 findTop1ByVehicleNumberAndStatusAndToUserIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber, VehicleAssetHandoverStatus status, Long toUserId);
	/**
	 * Returns every matching active row instead of only the newest one.
	 */
	List<VehicleAssetHandoverV2> findByVehicleNumberAndStatusInAndFromUserIdAndIsActiveIsTrue(String vehicleNumber, List<VehicleAssetHandoverStatus> status, Long fromUserId);
	List<VehicleAssetHandoverV2> findByIdInAndIsActiveIsTrue(List<Long> ids);

}
