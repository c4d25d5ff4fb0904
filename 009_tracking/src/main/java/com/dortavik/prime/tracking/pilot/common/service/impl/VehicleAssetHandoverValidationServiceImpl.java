/*
 * Validates handovers of a vehicle's assets between users at a vehicle node tracking (vnt). It
 * decides whether a handover may be created, whether a status change follows the allowed
 * transitions, whether a pilot activity may take part in one, and whether the vehicle is at a
 * pitstop where one may start. Checks either return a boolean or throw InvalidActionException with
 * a specific ErrorCode, so callers must handle both outcomes. Most checks compare the vehicle's
 * most recent or last completed handover against the activity's pilot and vnt.
 * isEligibleForHandover combines the others: isRightPersonForHandover, isLastHandoverComplete,
 * checkIfPilotFreezeCase, and the hub gate isHandoverEnabled, which reads two PrimePropertyService
 * settings.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.service.ChronosService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverItemService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverValidationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleAssetHandoverValidationServiceImpl implements VehicleAssetHandoverValidationService {

  private static final Logger log = LoggerFactory.getLogger(VehicleAssetHandoverValidationServiceImpl.class);
  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired
  VehicleAssetHandoverItemService vehicleAssetHandoverItemService;

  @Autowired
  UserService userService;

  @Autowired
  HubService hubService;

  @Autowired
  PrimePropertyService primePropertyService;

  @Autowired
  PilotDeviceService pilotDeviceService;

  @Autowired
  private ActivityActionValidation activityActionValidation;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private ChronosService chronosService;

  @Autowired
  PilotAppActivityService pilotAppActivityService;

  /**
   * Only the single most recent handover of the vehicle is compared, and it counts as a duplicate
   * only when vnt, receiver and type all match. For example, a second PSE_PILOT handover to user 7
   * on vnt 100 throws HANDOVER_ALREADY_EXISTS, while one to user 8 passes. The method returns true
   * on every path that does not throw.
   */
  @Override
  public boolean validateCreateHandover(VehicleAssetHandover newHandover) throws InvalidActionException{
    VehicleAssetHandover mostRecentHandover = vehicleAssetHandoverService
            .getMostRecentHandover(newHandover.getVehicleNumber());

    log.info("newHandover {}, mostRecentHandover {}", newHandover.toString(), (mostRecentHandover != null ?
            mostRecentHandover.toString() : null));
    if(null != mostRecentHandover){
      // handover already exists for this activity with same type
      if(mostRecentHandover.getVehicleNodeTrackingId().equals(newHandover.getVehicleNodeTrackingId())
              && mostRecentHandover.getToUserId().equals(newHandover.getToUserId())
              && mostRecentHandover.getHandoverType() == newHandover.getHandoverType()){
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_HANDOVER_ALREADY_EXISTS);
      }
    }

    // For the two types whose receiver is a pilot, that pilot must own an activity on the
    // handover's vnt, and the activity's duty must be running.
    if(newHandover.getHandoverType() == VehicleAssetHandoverType.PSE_PILOT || newHandover.getHandoverType() ==
            VehicleAssetHandoverType.PILOT_PILOT){
      PilotActivity activity = activityService.getActivityByPilotIdAndVntId(newHandover.getToUserId(),
              newHandover.getVehicleNodeTrackingId());

      if(null == activity){
        throw new InvalidActionException(ErrorCode.INCORRECT_PARAM);
      }

      // A duty that is not found passes. A state other than PLANNED, COMPLETED or IN_PROGRESS also
      // passes, because neither inner branch throws for it.
      PilotDuty pilotDuty = dutyService.findOne(activity.getPilotDutyId());
      if(null != pilotDuty && pilotDuty.getDutyState() != PilotDutyState.IN_PROGRESS){
        if(pilotDuty.getDutyState() == PilotDutyState.PLANNED){
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_NOT_START);
        }else if(pilotDuty.getDutyState() == PilotDutyState.COMPLETED){
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_END_ALREADY);
        }
      }

    }
    return true;
  }


  /**
   * An unknown acting user yields false instead of an exception; the user is checked only for
   * existence. After that, every rejection throws.
   */
  @Override
  public boolean validateUpdateHandover(VehicleAssetHandover currentHandoverState, VehicleAssetHandover mostRecentHandover,
                                        List<VehicleAssetHandoverItem> newVehicleAssetHandoverItemList,
                                        VehicleAssetHandoverStatus newStatus, Long actionByUserId) throws InvalidActionException {

    User actionBy = userService.findById(actionByUserId);
    if(null == actionBy){
      return false;
    }

    // The vehicle's latest handover must sit on the same vnt as the one being updated. Once a
    // handover exists on a different vnt, no earlier handover can change status.
    if(null != mostRecentHandover){
      // not valid action to initiate or update next handover
      // while one another handover in process already initiated
      if(!mostRecentHandover.getVehicleNodeTrackingId().equals(currentHandoverState.getVehicleNodeTrackingId())){
        //new handover is initiated, can't proceed further.
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_NEXT_HANDOVER_INITIATED);
      }
    }

    // no need to update if status is not changed
    if(currentHandoverState.getStatus() == newStatus) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_INCORRECT_HANDOVER_STATUS);
    }

    // from "INITIATED" status can only move to "AWAITING_APPROVAL"
    if(currentHandoverState.getStatus() == VehicleAssetHandoverStatus.INITIATED
            && newStatus != VehicleAssetHandoverStatus.AWAITING_APPROVAL) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_INCORRECT_HANDOVER_STATUS);
    }

    // from "AWAITING_APPROVAL" status can only move to "COMPLETED"/"RECHECK"
    if(currentHandoverState.getStatus() == VehicleAssetHandoverStatus.AWAITING_APPROVAL
            && newStatus != VehicleAssetHandoverStatus.RECHECK && newStatus != VehicleAssetHandoverStatus.COMPLETED) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_INCORRECT_HANDOVER_STATUS);
    }

    // from "RECHECK" status can only move to "COMPLETED"/"CONFLICT"
    if(currentHandoverState.getStatus() == VehicleAssetHandoverStatus.RECHECK
            && newStatus != VehicleAssetHandoverStatus.COMPLETED && newStatus != VehicleAssetHandoverStatus.CONFLICT) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_INCORRECT_HANDOVER_STATUS);
    }

    // from "CONFLICT" status can only move to "COMPLETED"
    if(currentHandoverState.getStatus() == VehicleAssetHandoverStatus.CONFLICT
            && newStatus != VehicleAssetHandoverStatus.COMPLETED) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_INCORRECT_HANDOVER_STATUS);
    }

    // if status is RECHECK then there should be at least one item in recheck list
    if(newStatus == VehicleAssetHandoverStatus.RECHECK){
      if(!vehicleAssetHandoverItemService.hasRecheckItem(newVehicleAssetHandoverItemList)){
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_EMPTY_RECHECK_LIST);
      }
    }else{
      if(vehicleAssetHandoverItemService.hasRecheckItem(newVehicleAssetHandoverItemList)){
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_NON_EMPTY_RECHECK_LIST);
      }
    }
    return true;
  }

  // current vnt must be the last handover's vnt or come before the next pitstop after it,
  // or the receiver of the last handover must have an activity at that next pitstop
  @Override
  public boolean isLastHandoverComplete(VehicleAssetHandover lastCompletedHandover, Long currentVehicleNodeTrackingId){
    // A null last handover gives false.
    if(null != lastCompletedHandover){
      if(lastCompletedHandover.getVehicleNodeTrackingId().equals(currentVehicleNodeTrackingId)){
        return true;
      }

      // The trackings arrive in route order and stop at the next pitstop. Suppose the last
      // handover is on vnt 10 and the next trackings are 11 and then pitstop 12. A current vnt of
      // 11 returns true. A current vnt of 13 reaches 12 first, so the result is true only if the
      // receiver has an activity at 12; otherwise the loop breaks and returns false.
      NextVehicleNodeTrackingsResponse nextVehicleNodeTrackingsResponse = vehicleTrackingTriggerService
              .getNextVehicleTrackingsTillNextPitstopInOrder(lastCompletedHandover.getVehicleNodeTrackingId());
      if(null != nextVehicleNodeTrackingsResponse){
        List<VehicleNodeTrackingDto> nextTrackings = nextVehicleNodeTrackingsResponse.getNextTrackings();
        if(!CollectionUtils.isEmpty(nextTrackings)) {
          for(VehicleNodeTrackingDto vehicleNodeTrackingDto: nextTrackings) {
            if(vehicleNodeTrackingDto.getId().equals(currentVehicleNodeTrackingId)) {
              return true;
            }
            if(vehicleNodeTrackingDto.getNodeType() == NodeType.PITSTOP) {
              if(activityService.getActivityByPilotIdAndVntId(lastCompletedHandover.getToUserId(),
                  vehicleNodeTrackingDto.getId()) != null) {
                return true;
              }
              break;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Only PITSTOP nodes can qualify, and ENABLE_P2P_HANDOVER defaults to false when unset. With the
   * switch on and an empty hub list, every pitstop is enabled. Otherwise the hub's code must equal
   * one list entry exactly, because String.equals is case-sensitive.
   */
  @Override
  public boolean isHandoverEnabled(Long nodeId, NodeType nodeType) {
    // check for handover enabled on a node of hub
    boolean isGlobalHandoverEnabled = primePropertyService.getBoolean(PrimePropertyName.ENABLE_P2P_HANDOVER, false);

    if(isGlobalHandoverEnabled && nodeType == NodeType.PITSTOP) {
      Hub hub = hubService.findByHubId(nodeId);

      List<String> enabledHubs = primePropertyService.getListFromCsv(PrimePropertyName.ENABLE_PILOT_HANDOVER_HUB_LIST);

      if(CollectionUtils.isEmpty(enabledHubs)) {
        return true; //handover enabled for all hub
      }

      for(String s: enabledHubs) {
        if(s.equals(hub.getCode())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Applies the same global switch and hub list rule as the node-based overload, matched directly
   * against the given hub code with no node type check.
   */
  @Override
  public boolean isHandoverEnabled(String hubCode) {
    // check for handover enabled on a node of hub
    boolean isGlobalHandoverEnabled = primePropertyService.getBoolean(PrimePropertyName.ENABLE_P2P_HANDOVER, false);

    if(isGlobalHandoverEnabled) {
      List<String> enabledHubs = primePropertyService.getListFromCsv(PrimePropertyName.ENABLE_PILOT_HANDOVER_HUB_LIST);

      if(CollectionUtils.isEmpty(enabledHubs)) {
        return true; //handover enabled for all hub
      }

      for(String s: enabledHubs) {
        if(s.equals(hubCode)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns true only when the vehicle's last completed handover went to this user, and false when
   * the vehicle has no completed handover.
   */
  @Override
  public boolean isRightPersonForHandover(String vehicleNumber, Long userId) {
    VehicleAssetHandover vehicleAssetHandover = vehicleAssetHandoverService.getLastCompletedHandover(vehicleNumber);
    if(null != vehicleAssetHandover && vehicleAssetHandover.getToUserId().equals(userId)){
      return true;
    }
    return false;
  }

  /**
   * A last handover on a different vnt than the one given returns false for every action type.
   */
  @Override
  public boolean checkHandoverInitiatedForThisActivity(PilotActivity activity, Long vehicleNodeTrackingId, PilotDutyActionType actionType,
                                                       VehicleAssetHandover lastHandover) {

    log.info("checkHandoverInitiatedForThisActivity  activity {}, vehicleNodeTrackingId {}, actionType {}, lastHandover {}",
            activity != null ? activity.getId() : null, vehicleNodeTrackingId, actionType , (lastHandover != null ?
                    lastHandover.toString() : null));
    if(null == lastHandover || null == activity) {
      return false;
    }

    // When an activity starts, the last handover must be to this pilot. It may also be a PILOT_PSE
    // handover from this pilot that is not yet COMPLETED.
    if(actionType == PilotDutyActionType.ACTIVITY_START_HANDOVER){
      if(lastHandover.getVehicleNodeTrackingId().equals(vehicleNodeTrackingId)){
        if(lastHandover.getToUserId().equals(activity.getPilotId())){
          return true;
        }else if(null != lastHandover.getFromUserId() && lastHandover.getFromUserId().equals(activity.getPilotId())
                && lastHandover.getHandoverType() == VehicleAssetHandoverType.PILOT_PSE && lastHandover.getStatus() !=
                VehicleAssetHandoverStatus.COMPLETED){
          return true;
        }
      }
    }else{
      // For other actions on this vnt, any one of three conditions returns true. The pilot may be
      // the giver of the last handover, the last handover may be COMPLETED, or the handover this
      // pilot released on the vnt may be COMPLETED.
      if(lastHandover.getVehicleNodeTrackingId().equals(vehicleNodeTrackingId)){

        if(null != lastHandover.getFromUserId() && lastHandover.getFromUserId().equals(activity.getPilotId())){
          return true;
        }

        // return true if last handover is completed
        if(lastHandover.getStatus() == VehicleAssetHandoverStatus.COMPLETED){
          return true;
        }

        // fetch the handover released by this pilot on the current vnt
        // if this handover is completed return true
        VehicleAssetHandover vehicleAssetHandover = vehicleAssetHandoverService.getReleasedHandover(vehicleNodeTrackingId, activity.getPilotId());

        if(null != vehicleAssetHandover && vehicleAssetHandover.getStatus() == VehicleAssetHandoverStatus.COMPLETED){
          return true;
        }

      }
    }
    return false;
  }


  /**
   * The handover is chosen by action type. At activity start, the handover this pilot received on
   * the vnt is used; otherwise it is the vnt's last completed handover, whoever took part. Only a
   * COMPLETED status gives true.
   */
  @Override
  public boolean checkIfHandoverCompleted(PilotActivity activity, Long vehicleNodeTrackingId, PilotDutyActionType
          actionType) {

    VehicleAssetHandover vehicleAssetHandover;
    if(actionType == PilotDutyActionType.ACTIVITY_START_HANDOVER){
      vehicleAssetHandover = vehicleAssetHandoverService.getReceivedHandover(vehicleNodeTrackingId, activity.getPilotId());
    }else{
      vehicleAssetHandover = vehicleAssetHandoverService.getLastCompletedHandoverByVntId(vehicleNodeTrackingId);
    }

    if(null != vehicleAssetHandover && vehicleAssetHandover.getStatus() == VehicleAssetHandoverStatus.COMPLETED){
      return true;
    }

    return false;
  }


  /**
   * Early exits run in order: the pilot's device must be P2P-enabled, the plan must be non-empty,
   * the first plan entry's role must not be DRY_RUN, and the activity needs a vehicle number. The
   * first plan entry supplies the starting vnt and the last entry supplies the ending vnt. The
   * remaining branch depends on whether the activity has not started, is in progress, or has
   * ended.
   */
  @Override
  public boolean isEligibleForHandover(PilotActivity activity, List<PilotActivityPlan> pilotActivityPlan, Boolean
          isDrivingPilot, List<Long> coPilotIds) {

    if(!pilotDeviceService.isPilotOnP2PEnabledDevice(activity.getPilotId())) {
      return false;
    }

    if(CollectionUtils.isEmpty(pilotActivityPlan)){
      return false;
    }

    PilotRole pilotRole = pilotActivityPlan.get(0).getPilotRole();
    if(pilotRole == PilotRole.DRY_RUN){
      return false;
    }

    if(activity.getVehicleNumber() == null){
      return false;
    }

    if(!activityActionValidation.checkHasStarted(activity)){    // pre start activity
      if(pilotRole == PilotRole.DOUBLE_DRIVER) {    // if double driver
        // For a double driver before start, the handovers received on the first vnt for the
        // co-pilot ids are loaded. A non-driving pilot with none is excluded, and any received
        // handover whose receiver is not this pilot also excludes it.
        List<VehicleAssetHandover> receivedHandoverList = vehicleAssetHandoverService.getReceivedHandover(
                pilotActivityPlan.get(0).getVehicleNodeTrackingId(), coPilotIds);
        if(CollectionUtils.isEmpty(receivedHandoverList) && !activity.getDrivingPilot()) {
          // if no received handover and pilot is not driving pilot
          return false;
        }
        for(VehicleAssetHandover receivedHandover: receivedHandoverList) {
          if(!receivedHandover.getToUserId().equals(activity.getPilotId())) {
            // only the driving pilot pair can do handover in double driving
            return false;
          }
        }
      }

      // The incoming primary activity on the first vnt is resolved from the last completed
      // handover. It must not put the same pilot on both sides. Finally the start node's hub must
      // have handover enabled.
      VehicleAssetHandover lastHandover = vehicleAssetHandoverService.getLastCompletedHandover(activity.getVehicleNumber());
      PilotActivity incomingActivity = activityService.getIncomingHandoverPrimaryActivityOnVnt(pilotActivityPlan.get(0)
              .getVehicleNodeTrackingId(), activity.getVehicleNumber(), lastHandover);

      if(checkIfPilotFreezeCase(incomingActivity,activity, coPilotIds)) {
        return false;
      }

      return isHandoverEnabled(activity.getStartNodeId(), activity.getStartNodeType());
    }else if(!activityActionValidation.checkHasEnded(activity)){   // in-progress activity
      if(pilotRole == PilotRole.DOUBLE_DRIVER) {    // if double driver
        // For an in-progress double driver, only the receiver of the vehicle's last completed
        // handover may hand over.
        if(!isRightPersonForHandover(activity.getVehicleNumber(), activity.getPilotId())) {
          // if pilot is not correct pilot for handover in double driving
          return false;
        }
      }


      VehicleAssetHandover lastHandover = vehicleAssetHandoverService.getLastCompletedHandover(activity.getVehicleNumber());
      // The last completed handover must reach the plan's last vnt under isLastHandoverComplete.
      // It must also either be on that vnt or have been made to this pilot.
      if(null != lastHandover && isLastHandoverComplete(lastHandover, pilotActivityPlan.get(pilotActivityPlan
              .size()-1).getVehicleNodeTrackingId())){
        // last handover must be at this activity's last vnt or made to this pilot
        if(!lastHandover.getVehicleNodeTrackingId().equals(pilotActivityPlan.get(pilotActivityPlan
                .size()-1).getVehicleNodeTrackingId()) && !lastHandover.getToUserId().equals(activity.getPilotId())){
          log.info("!lastHandover.getTOUserId {}", true);
          return false;
        }else{
          // The primary activity on the last vnt must not have started yet. This activity is then
          // passed as the incoming side of the freeze check. The null co-pilot list makes
          // checkIfPilotFreezeCase load the next activity's co-pilots itself.
          PilotActivity nextActivity = activityService.getPrimaryActivityOnVnt(pilotActivityPlan
                  .get(pilotActivityPlan.size() -1).getVehicleNodeTrackingId());
          if(null != nextActivity && activityActionValidation.checkHasStarted(nextActivity)){
            return false;
          }

          if(checkIfPilotFreezeCase(activity,nextActivity, null)) {
            return false;
          }

          return isHandoverEnabled(activity.getEndNodeId(), activity.getEndNodeType());
        }
      }else{
        log.info("!isLastHandoverComplete(lastHandover, pilotActivityPlan.get(pilotActivityPlan.size()-1).getVehicleNodeTrackingId()) {}", true);
        return false;
      }
    }else{ // completed activity
      return true;
    }
  }

  /**
   * When the tracking service returns no response, initiation is allowed. The request tracking is
   * treated as the current pitstop; it is not itself checked to be of PITSTOP type.
   */
  @Override
  public boolean isP2PInitiationAllowedAtVnt(Long vehicleNodeTrackingId, boolean escapeVehicleInCheck) throws InvalidActionException {
    NextVehicleNodeTrackingsResponse nextVehicleNodeTrackingsResponse = vehicleTrackingTriggerService
            .getNextVehicleTrackingsTillNextPitstopInOrder(vehicleNodeTrackingId);
    if (null != nextVehicleNodeTrackingsResponse) {
      VehicleNodeTrackingDto currentPitstop = nextVehicleNodeTrackingsResponse.getRequestTracking();
      VehicleNodeTrackingDto nextPitstop = null;

      // Repeated entries for the current node are skipped, so the next pitstop is the first
      // PITSTOP at a different node.
      for (VehicleNodeTrackingDto vehicleNodeTrackingDto : nextVehicleNodeTrackingsResponse.getNextTrackings()) {
        // take the next pitstop whose node differs from the request tracking's node
        if (vehicleNodeTrackingDto.getNodeType() == NodeType.PITSTOP &&
                (null == currentPitstop || !currentPitstop.getNodeId().equals(vehicleNodeTrackingDto.getNodeId()))) {
          nextPitstop = vehicleNodeTrackingDto;
          break;
        }
      }
      // Checks run in this order. Having reached the next pitstop throws. Not having reached the
      // current one throws NOT_IN_PITSTOP. If it has been reached, escapeVehicleInCheck or not
      // having left allows initiation. After leaving, ChronosService must report the vehicle near
      // the pitstop, or OUT_FROM_PITSTOP is thrown.
      if (null != currentPitstop) {
        if (null != nextPitstop && nextPitstop.hasReached()) {
          // vehicle has already reached the next pitstop
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_REACHED_NEXT_PITSTOP);
        }
        if (currentPitstop.hasReached()) {
          if (escapeVehicleInCheck) {
            return true;
          }

          // p2p handover can happen on vehicle hasn't left the pitstop
          if (!currentPitstop.hasLeft()) {
            return true;
          }

          // vehicle has left the pitstop, check if its near the pitstop in the current GPS or not.
          // p2p handover can happen if vehicle near the pitstop else not
          if (chronosService.isVehicleNearPitstop(currentPitstop.getVehicleNumber(),
                  currentPitstop.getNodeId(), currentPitstop.getNodeType())) {
            return true;
          } else {
            // vehicle has already gone far from pitstop
            throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_OUT_FROM_PITSTOP);
          }
        } else {
          // p2p handover can happen only when we in pitstop state
          // if handover creation comes for non pitstop state - it is invalid
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_NOT_IN_PITSTOP);
        }
      } else {
        // no current pitstop for the requested tracking
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_OUT_FROM_PITSTOP);
      }
    }
    return true;
  }

  /**
   * A freeze means one pilot would stand on both sides of the handover. It is true when both
   * activities share a pilot, or when the incoming pilot is among the next co-pilots. A null or
   * empty co-pilot list triggers a lookup of the next activity's co-pilot activities. For example,
   * incoming pilot 5, next pilot 9 and co-pilots [5, 12] give true. Either activity being null
   * gives false.
   */
  @Override
  public boolean checkIfPilotFreezeCase(PilotActivity primaryIncomingActivity, PilotActivity nextActivity, List<Long> nextCoPilotIds) {
    if(null != primaryIncomingActivity && null != nextActivity) {
      if (primaryIncomingActivity.getPilotId().equals(nextActivity.getPilotId())) {
        return true;
      }
      if(CollectionUtils.isEmpty(nextCoPilotIds)) {
        nextCoPilotIds = new ArrayList<>();
        //Get the co pilot activities of the next activity
        List<PilotActivity> nextCoPilotActivities = pilotAppActivityService.getCoPilotActivities(nextActivity.getId());
        if(!CollectionUtils.isEmpty(nextCoPilotActivities)) {
          nextCoPilotIds = nextCoPilotActivities.stream().map(x->x.getPilotId()).collect(Collectors.toList());
        }
      }
      if (!CollectionUtils.isEmpty(nextCoPilotIds) && nextCoPilotIds.contains(primaryIncomingActivity.getPilotId())) {
        return true;
      }
    }

    return false;
  }
}
