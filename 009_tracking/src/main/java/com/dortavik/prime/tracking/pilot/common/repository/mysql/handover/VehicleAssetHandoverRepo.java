/*
 * Spring Data repository for VehicleAssetHandover records, always filtered to active rows. Lookups
 * go by id, by a list of ids, or by vehicle number combined with status and the handing-over or
 * receiving user. The Top1 methods sort by created timestamp descending and return the newest
 * match or null. findByIdAndIsActiveIsTrue returns null when the id is absent or inactive.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VehicleAssetHandoverRepo extends JpaRepository<VehicleAssetHandover, Long> {

  VehicleAssetHandover findByIdAndIsActiveIsTrue(Long id);

  List<VehicleAssetHandover> findByIdInAndIsActiveIsTrue(List<Long> ids);

  List<VehicleAssetHandover> findByVehicleNumberAndStatusInAndFromUserIdAndIsActiveIsTrue(String vehicleNumber, List<VehicleAssetHandoverStatus> statusList, Long fromUserId);

  VehicleAssetHandover findTop1ByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber);

  VehicleAssetHandover findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber, VehicleAssetHandoverStatus status);

  VehicleAssetHandover findTop1ByVehicleNumberAndStatusAndToUserIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber, VehicleAssetHandoverStatus status, Long toUserId);

}
