/*
 * Service contract for the items inside a handover. It reads items by handover, asset, marked
 * status or creation window, saves batches, and builds detail DTOs for a handover together with a
 * history trigger source and actor. The parameter shapes mirror the item repository's queries, for
 * example a time range plus a list of statuses.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetMarkedStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;

import org.joda.time.DateTime;

public interface VehicleAssetHandoverItemService {

  List<VehicleAssetHandoverItem> getItemsByVehicleAssetHandoverId(
      Long vehicleHandoverId);

  List<VehicleAssetHandoverItem> getItemsByVehicleAssetHandoverIdAndVehicleAssetId(
      Long vehicleHandoverId, List<Long> vehicleAssetIds);

  List<VehicleAssetHandoverItem> getPresentItemsByVehicleAssetHandoverId(
      Long vehicleHandoverId);

  /**
   * Statuses are passed as varargs, so callers can list any number of them, including none.
   */
  List<VehicleAssetHandoverItem> getItemsByHandoverIdAndStatus(Long handoverId,
      VehicleAssetMarkedStatus... vehicleAssetMarkedStatus);

  List<VehicleAssetHandoverItem> save(List<VehicleAssetHandoverItem> vehicleAssetHandoverItems);

  /**
   * Besides the handover, the vehicle number is passed separately, along with who or what
   * triggered the call for history recording.
   */
  List<VehicleAssetDetailsDto> getHandoverItemsforHandover(
      VehicleAssetHandover vehicleAssetHandover,
      String vehicleNumber,
      HistoryTriggerSource source, String triggeredBy);

  boolean hasRecheckItem(List<VehicleAssetHandoverItem> vehicleAssetHandoverItems);

  /**
   * The from and to values bound a creation-time window. The names parameter holds enum values,
   * not strings.
   */
  List<VehicleAssetHandoverItem> getHandoverItemsByMarkStatusesAndBetween(
      DateTime from,
      DateTime to,
      List<VehicleAssetMarkedStatus> names);

  List<VehicleAssetHandoverItem> getHandoverItemNotNullAndMarkedStatusIsAbsentAndVehicleAssetHandoverIdIn(
      List<Long> vehicleAssetHandoverIds);

  /**
   * This differs from the previous method only by the extra responsibleUserId filter.
   */
  List<VehicleAssetHandoverItem> getHandoverItemNotNullAndMarkedStatusIsAbsentAndVehicleAssetHandoverIdInAndResponsibleUserId(
      List<Long> vehicleAssetHandoverIds, Long responsibleUserId);
}
