/*
 * Spring Data derived queries over handover items. Every method narrows by handover id, by marked
 * status or by created time, and the method name alone defines each query. Most of them restrict
 * to active rows with a fixed IsActiveTrue clause. The first two methods instead take isActive as
 * an argument, so callers can also read inactive items.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetMarkedStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleAssetHandoverItemRepository
    extends JpaRepository<VehicleAssetHandoverItem, Long> {
  List<VehicleAssetHandoverItem> findByVehicleAssetHandoverIdAndIsActive(
      Long vehicleAssetHandoverId, Boolean isActive);

  /**
   * This filter narrows to the assets whose ids are in the list, so the result holds at most one
   * entry per listed id for each matching item row.
   */
  List<VehicleAssetHandoverItem> findByVehicleAssetHandoverIdAndVehicleAssetIdInAndIsActive(
      Long vehicleAssetHandoverId, List<Long> vehicleAssetId, Boolean isActive);

  List<VehicleAssetHandoverItem>
      findByVehicleAssetHandoverIdAndMarkedStatusInAndIsActiveTrue(
      Long vehicleAssetHandoverId, List<VehicleAssetMarkedStatus> markedStatus);

  /**
   * Both bounds are strict. A row created exactly at createdTimestampAfter or at
   * createdTimestampBefore is left out, so a 10:00 to 11:00 window returns only rows created
   * strictly between them.
   */
  List<VehicleAssetHandoverItem> findByCreatedTimestampGreaterThanAndCreatedTimestampLessThanAndMarkedStatusInAndIsActiveTrue(
      DateTime createdTimestampAfter, DateTime createdTimestampBefore,
      List<VehicleAssetMarkedStatus> markedStatuses);

  /**
   * This query keeps only items that have a responsible user set, across several handovers at
   * once.
   */
  List<VehicleAssetHandoverItem> findByMarkedStatusInAndIsActiveTrueAndResponsibleUserIdIsNotNullAndVehicleAssetHandoverIdIn(
      List<VehicleAssetMarkedStatus> markedStatus, List<Long> vehicleAssetHandoverId);

  /**
   * This is the same as the method above, but it requires one given responsible user instead of
   * any non-null one.
   */
  List<VehicleAssetHandoverItem> findByMarkedStatusInAndIsActiveIsTrueAndResponsibleUserIdAndVehicleAssetHandoverIdIn(
      List<VehicleAssetMarkedStatus> markedStatuses,
      Long responsibleUserId,
      List<Long> handoverIds);

}
