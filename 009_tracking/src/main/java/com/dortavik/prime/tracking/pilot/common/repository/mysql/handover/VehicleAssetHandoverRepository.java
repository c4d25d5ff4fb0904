/*
 * Spring Data derived queries for handover headers. Rows are found by vehicle number, by vehicle
 * node tracking id, by from- or to-user and by status, always limited to active rows. Each
 * Top1…OrderByIdDesc method returns the single newest match by highest id, or null when nothing
 * matches.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleAssetHandoverRepository
    extends JpaRepository<VehicleAssetHandover, Long> {

  VehicleAssetHandover findTop1ByVehicleNumberAndStatusAndIsActiveTrueOrderByIdDesc(
      String vehicleNumber, VehicleAssetHandoverStatus status);

  VehicleAssetHandover findTop1ByVehicleNumberAndIsActiveTrueOrderByIdDesc(String vehicleNumber);

  /**
   * These two methods differ only in which side of the handover the user is on: the giver for
   * FromUserId, the receiver for ToUserId.
   */
  VehicleAssetHandover findTop1ByVehicleNodeTrackingIdAndFromUserIdAndIsActiveTrueOrderByIdDesc(
      Long vntId, Long userId);

  VehicleAssetHandover findTop1ByVehicleNodeTrackingIdAndToUserIdAndIsActiveTrueOrderByIdDesc(
      Long vntId, Long userId);

  /**
   * Unlike the Top1 lookups, this returns every active match, so more than one handover per user
   * can appear.
   */
  List<VehicleAssetHandover> findByVehicleNodeTrackingIdAndToUserIdInAndIsActiveTrue(
      Long vntId, List<Long> userIds);

  VehicleAssetHandover findTop1ByVehicleNodeTrackingIdAndIsActiveTrueOrderByIdDesc(Long vntId);

  VehicleAssetHandover findTop1ByVehicleNodeTrackingIdAndStatusAndIsActiveTrueOrderByIdDesc(
      Long vntId, VehicleAssetHandoverStatus status);

  List<VehicleAssetHandover> findByVehicleNodeTrackingIdInAndIsActiveTrue(List<Long> vntIds);

  /**
   * The latest (highest id) active handover received by the user in the given status.
   */
  VehicleAssetHandover findTop1ByToUserIdAndStatusAndIsActiveIsTrueOrderByIdDesc(Long toUserId,
      VehicleAssetHandoverStatus completed);

  /**
   * This method has no Top1 clause. If more than one active row matches, Spring Data throws rather
   * than picking one, and it returns null when none matches.
   */
  VehicleAssetHandover findByVehicleNodeTrackingIdAndToUserIdAndStatusAndIsActiveIsTrue(
      Long vntId, Long userId, VehicleAssetHandoverStatus status);
}
