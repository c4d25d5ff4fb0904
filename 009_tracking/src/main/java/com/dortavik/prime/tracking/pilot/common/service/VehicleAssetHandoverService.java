/*
 * Service contract for handover headers. It looks handovers up by id, vehicle number, vehicle node
 * tracking id or user. It creates and updates them, deletes them, and decides which handover type
 * a pilot should start for a duty action. It also reports asset status for pilot activities and
 * builds panel DTOs. Creation and updates declare InvalidActionException, so callers must handle a
 * rejected action as an exception, not as a null result.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PrimePanelHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;
import java.util.Map;

public interface VehicleAssetHandoverService {

  VehicleAssetHandover getByVehicleAssetHandoverId(Long vehicleHandoverId);

  VehicleAssetHandover getLastCompletedHandover(String vehicleNumber);

  VehicleAssetHandover getMostRecentHandover(String vehicleNumber);

  VehicleAssetHandover getLastCompletedHandoverByVntId(Long vntId);

  /**
   * This overload shares its name with the list overload below. One returns a single handover for
   * one user, and the other returns every match for several users.
   */
  VehicleAssetHandover getReceivedHandover(Long vntId, Long fromUserId);

  /**
   * The parameter is also named fromUserId here, the same as in getReceivedHandover.
   */
  VehicleAssetHandover getReleasedHandover(Long vntId, Long fromUserId);

  List<VehicleAssetHandover> getReceivedHandover(Long vntId, List<Long> userIds);

  List<VehicleAssetHandoverItem> getPresentItems(String vehicleNumber);

  List<VehicleAssetDetailsDto> getAllItemsWithStatus(String vehicleNumber);

  VehicleAssetHandover getMostRecentHandoverWithCompletedStatus(Long vntId);

  boolean hasRecheckItem(List<VehicleAssetDetailsDto> items);

  /**
   * sendPilotIsOnBreak is a plain flag passed at creation. createdId is separate from the from-
   * and to-users, so a third party can create the handover.
   */
  VehicleAssetHandover createHandover(Long vntId, String vehicleNumber, Long fromUserId,
      Long toUserId, Long createdId, boolean sendPilotIsOnBreak)
      throws InvalidActionException;

  /**
   * This overload omits isActiveVnt. Both overloads declare the broad Exception as well as
   * InvalidActionException.
   */
  VehicleAssetHandover updateHandover(HandoverDto handover, Long vehicleHandoverId,
      String vehicleNumber, Long userId)
      throws InvalidActionException, Exception;

  VehicleAssetHandover updateHandover(HandoverDto handoverDto, Long handoverId,
      String vehicleNumber, Long userId,
      boolean isActiveVnt) throws InvalidActionException, Exception;

  VehicleAssetHandoverType getHandoverTypeToBeInitiatedForPilot(Long pilotId,
      String vehicleNumber, VehicleAssetHandover vehicleAssetHandover,
      PilotDutyActionType pilotDutyActionType);

  /**
   * userId is a String here, while the other methods take Long user ids.
   */
  PrimePanelHandoverDto getHandoverDetailsDtoForVnt(Long vntId, String vehicleNumber, String userId)
      throws Exception;

  PrimePanelHandoverDto getHandoverDetails(VehicleAssetHandover handover);

  /**
   * The answer comes back as an ActivityAssetStatus value, not a boolean, so callers can tell
   * apart more than two outcomes.
   */
  ActivityAssetStatus hasAssets(PilotActivity pilotActivity, List<PilotActivityPlan> plans,
      boolean isPlannedEventActivity,Long vntId);

  ActivityAssetStatus getPilotAssetStatus(PilotActivity plannedActivity, Long plannedActivityId,
      PilotRole pilotRole, boolean isActiveVnt);

  /**
   * One overload takes the loaded entity and the other only its id.
   */
  void deleteHandover(VehicleAssetHandover vehicleAssetHandover);

  void deleteHandover(Long handoverId);

  List<VehicleAssetHandover> getHandoversByVntIds(List<Long> vntIds);

  List<VehicleAssetHandover> getByHandoverIds(List<Long> handoverIds);

  /**
   * Each key is a vehicle node tracking id mapped to its handovers, grouping what
   * getHandoversByVntIds returns as a flat list.
   */
  Map<Long, List<VehicleAssetHandover>> getVntIdToHandoversMap(List<Long> vntIds);

  boolean isPilotCurrentlyEngagedInHandOver(Long pilotId, VehicleAssetHandover handover);

}
