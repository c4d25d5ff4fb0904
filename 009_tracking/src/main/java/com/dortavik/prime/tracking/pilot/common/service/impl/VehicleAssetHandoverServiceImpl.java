/*
 * Stores and reads vehicle asset handover records, in which the assets on a vehicle are checked
 * and marked as they pass between a hub and a pilot, or from one pilot to another, at a vehicle
 * node tracking point. Most lookups return the newest active record for a vehicle, a tracking id
 * or a user. updateHandover merges incoming item marks, decides between COMPLETED and CONFLICT for
 * a pilot's recheck, and assigns responsibility for items missing since the last completed
 * handover. Those item marks feed the panel view in getHandoverDetailsDtoForVnt and the asset
 * checks in hasAssets. Only active records are read by the derived queries, so deleteHandover
 * hides a handover by clearing its active flag on it and its items.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.converter.VehicleAssetConverter;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PrimePanelHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationEventDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetMarkedStatus;
import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAsset;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAppNotificationTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverItemService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetHandoverValidationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleAssetService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean that implements VehicleAssetHandoverService. Each handover is saved through
 * the repository, and its items are saved through VehicleAssetHandoverItemService. Notifications
 * go out through asyncLazyService or, for missing-item penalties, through notificationService.
 */
@Service
public class VehicleAssetHandoverServiceImpl implements VehicleAssetHandoverService {

  private static final Logger log =
      LoggerFactory.getLogger(VehicleAssetHandoverServiceImpl.class);

  @Autowired
  VehicleAssetService vehicleAssetService;

  @Autowired
  VehicleAssetHandoverRepository vehicleAssetHandoverRepository;

  @Autowired
  VehicleAssetHandoverItemService vehicleAssetHandoverItemService;

  @Autowired
  VehicleAssetHandoverValidationService vehicleAssetHandoverValidationService;

  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  VehicleAssetConverter vehicleAssetConverter;

  @Autowired
  UserService userService;
  
  @Autowired
  ActivityService activityService;
  
  @Autowired
  ActivityPlanService activityPlanService;

  @Lazy
  @Autowired
  AsyncLazyService asyncLazyService;

  @Autowired
  ActivityActionValidation activityActionValidation;

  @Autowired
  PilotDeviceService pilotDeviceService;

  @Autowired
  PrimePropertyService primePropertyService;

  @Autowired
  NotificationService notificationService;

  @Autowired
  HubService hubService;

  @Autowired
  PilotAppNotificationTemplateService pilotAppNotificationTemplateService;

  /**
   * Returns null, not an empty Optional, when no row has this id. The lookup does not filter on
   * the active flag, so inactive handovers are found too.
   */
  @Override
  public VehicleAssetHandover getByVehicleAssetHandoverId(Long handoverId) {
    return vehicleAssetHandoverRepository.findById(handoverId).orElse(null);
  }

  /**
   * Among active handovers for the vehicle with status COMPLETED, returns the one with the highest
   * id, or null. "Last" therefore means the most recently inserted row, not the latest timestamp.
   */
  @Override
  public VehicleAssetHandover getLastCompletedHandover(String vehicleNumber) {
    return vehicleAssetHandoverRepository
        .findTop1ByVehicleNumberAndStatusAndIsActiveTrueOrderByIdDesc(vehicleNumber,
            VehicleAssetHandoverStatus.COMPLETED);
  }

  /**
   * Returns the active handover with the highest id for the vehicle, whatever its status, or null.
   */
  @Override
  public VehicleAssetHandover getMostRecentHandover(String vehicleNumber) {
    return vehicleAssetHandoverRepository
        .findTop1ByVehicleNumberAndIsActiveTrueOrderByIdDesc(vehicleNumber);
  }

  /**
   * Same as getLastCompletedHandover, but scoped to one tracking id instead of a vehicle number.
   */
  @Override
  public VehicleAssetHandover getLastCompletedHandoverByVntId(Long vehicleNodeTrackingId) {
    return vehicleAssetHandoverRepository
        .findTop1ByVehicleNodeTrackingIdAndStatusAndIsActiveTrueOrderByIdDesc(
            vehicleNodeTrackingId,
            VehicleAssetHandoverStatus.COMPLETED);
  }

  /**
   * Returns the newest active handover at this tracking id in which the user is the receiver
   * (toUserId), or null.
   */
  @Override
  public VehicleAssetHandover getReceivedHandover(Long vehicleNodeTrackingId, Long userId) {
    return vehicleAssetHandoverRepository
        .findTop1ByVehicleNodeTrackingIdAndToUserIdAndIsActiveTrueOrderByIdDesc(
            vehicleNodeTrackingId, userId);
  }

  /**
   * Batch form of the single-user lookup. It returns every active handover at the tracking id
   * whose receiver is in userIdList, not only the newest one per user.
   */
  @Override
  public List<VehicleAssetHandover> getReceivedHandover(Long vehicleNodeTrackingId,
      List<Long> userIdList) {
    List<VehicleAssetHandover> receivedHandoverList = vehicleAssetHandoverRepository
        .findByVehicleNodeTrackingIdAndToUserIdInAndIsActiveTrue(
            vehicleNodeTrackingId, userIdList);
    if (CollectionUtils.isEmpty(receivedHandoverList)) {
      // return an empty list rather than null
      receivedHandoverList = new ArrayList<>();
    }
    return receivedHandoverList;
  }

  @Override
  public VehicleAssetHandover getReleasedHandover(Long vehicleNodeTrackingId, Long userId) {
    return vehicleAssetHandoverRepository
        .findTop1ByVehicleNodeTrackingIdAndFromUserIdAndIsActiveTrueOrderByIdDesc(
            vehicleNodeTrackingId, userId);
  }

  /**
   * Returns the items that the item service treats as present on the newest completed handover for
   * the vehicle. The result is an empty list when the vehicle has never completed a handover.
   */
  @Override
  public List<VehicleAssetHandoverItem> getPresentItems(String vehicleNumber) {
    VehicleAssetHandover lastCompletedHandover =
        getLastCompletedHandover(vehicleNumber);
    if (null == lastCompletedHandover) {
      return new ArrayList<>();
    }
    return vehicleAssetHandoverItemService
        .getPresentItemsByVehicleAssetHandoverId(lastCompletedHandover.getId());
  }

  /**
   * Builds a list of every catalog asset with its current mark. Each asset starts as ABSENT and is
   * overwritten by the mark on the matching handover item. With no handover at all, every asset
   * comes back ABSENT.
   */
  @Override
  public List<VehicleAssetDetailsDto> getAllItemsWithStatus(String vehicleNumber) {
    List<VehicleAssetHandoverItem> currentItems = new ArrayList<>();
    VehicleAssetHandover mostRecentHandover = getMostRecentHandover(vehicleNumber);
    if (null != mostRecentHandover) {
      // If the newest handover has moved past INITIATED, its own items are the current picture. A
      // handover that is only INITIATED has no marks of its own yet, so the present items of the
      // last completed handover are used instead.
      if (mostRecentHandover.getStatus() != VehicleAssetHandoverStatus.INITIATED) {
        currentItems = vehicleAssetHandoverItemService
            .getItemsByVehicleAssetHandoverId(mostRecentHandover.getId());
      } else {
        currentItems = getPresentItems(vehicleNumber);
      }
    }
    // Collectors.toMap throws IllegalStateException if two items carry the same vehicle asset id.
    // Each asset is therefore expected to appear at most once per handover.
    Map<Long, VehicleAssetHandoverItem> currentItemMap =
        currentItems.stream().collect(Collectors.toMap(x -> x.getVehicleAssetId(), x -> x));
    List<VehicleAssetDetailsDto> allAssetList = vehicleAssetConverter
        .convertToVehicleAssetDetailsDto(vehicleAssetService.getVehicleAssetsByType(),
            VehicleAssetMarkedStatus.ABSENT);

    for (VehicleAssetDetailsDto vehicleAssetDetailsDto : allAssetList) {
      if (currentItemMap.containsKey(vehicleAssetDetailsDto.getVehicleAssetId())) {
        VehicleAssetHandoverItem currentItem = currentItemMap
            .get(vehicleAssetDetailsDto.getVehicleAssetId());
        // A RECHECK mark is not copied, so the asset keeps the default ABSENT status. For example,
        // an item marked RECHECK for asset 4 still shows asset 4 as ABSENT.
        if (currentItem.getMarkedStatus() != VehicleAssetMarkedStatus.RECHECK) {
          vehicleAssetDetailsDto.setStatus(currentItem.getMarkedStatus());
        }
      }
    }
    return allAssetList;
  }

  /**
   * Returns true on the first entry marked RECHECK. A null or empty list gives false.
   */
  @Override
  public boolean hasRecheckItem(List<VehicleAssetDetailsDto> vehicleAssetDetailsDtoList) {
    if (!CollectionUtils.isEmpty(vehicleAssetDetailsDtoList)) {
      for (VehicleAssetDetailsDto vehicleAssetDetailsDto : vehicleAssetDetailsDtoList) {
        if (vehicleAssetDetailsDto.getStatus() == VehicleAssetMarkedStatus.RECHECK) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates a new INITIATED handover. The type is derived from the roles of the two users. When
   * toUserId is null, the acting user becomes the receiver. Validation runs before save, so a
   * handover that fails validation throws InvalidActionException and is never stored.
   */
  @Override
  public VehicleAssetHandover createHandover(Long vehicleNodeTrackingId, String vehicleNumber,
      Long fromUserId, Long toUserId, Long actionUserId,
      boolean sendNotification) throws InvalidActionException {

    // fromUser stays null when there is no sender. getHandoverType reads a null sender as a
    // hub-to-pilot (PSE_PILOT) handover.
    User fromUser = null;
    if (null != fromUserId) {
      fromUser = userService.findById(fromUserId);
    }
    if (null == toUserId) {
      toUserId = actionUserId;
    }
    User toUser = userService.findById(toUserId);
    // The acting user is passed in both audit positions of the constructor.
    VehicleAssetHandover newHandover =
        new VehicleAssetHandover(vehicleNumber, fromUserId, toUserId,
            VehicleAssetHandoverStatus.INITIATED, getHandoverType(fromUser, toUser),
            vehicleNodeTrackingId, actionUserId, actionUserId);
    vehicleAssetHandoverValidationService.validateCreateHandover(newHandover);
    // The notification call receives the entity before the repository save below.
    if (sendNotification) {
      asyncLazyService.sendHandoverNotifications(newHandover);
    }
    return vehicleAssetHandoverRepository.save(newHandover);
  }

  /**
   * Runs in one transaction that rolls back on any exception. If the validation, save or
   * notification steps below fail, neither the handover nor its items are changed. When the DTO
   * has no id, a handover is created first. Its status and items are then set from the DTO, except
   * for a pilot's recheck, where the status is computed here.
   */
  @Transactional(rollbackFor = Exception.class)
  @Override
  public VehicleAssetHandover updateHandover(HandoverDto handoverDetails,
      Long vehicleNodeTrackingId, String vehicleNumber, Long actionUserId,
      boolean escapeVehicleInCheck) throws
      InvalidActionException, Exception {
    VehicleAssetHandover handover;
    // No id means a new handover. P2P initiation is checked for this tracking point first, unless
    // escapeVehicleInCheck asks to skip part of that check. The handover is created without a
    // notification, because one is sent at the end of this method.
    if (null == handoverDetails.getId()) {
      vehicleAssetHandoverValidationService
          .isP2PInitiationAllowedAtVnt(vehicleNodeTrackingId,
              escapeVehicleInCheck);
      handover = createHandover(vehicleNodeTrackingId, vehicleNumber,
          handoverDetails.getFromUserId(),
          handoverDetails.getToUserId(), actionUserId, false);
      // Whatever status the caller put in the DTO, a newly created handover moves to
      // AWAITING_APPROVAL.
      handoverDetails.setStatus(VehicleAssetHandoverStatus.AWAITING_APPROVAL);
    } else {
      handover = getByVehicleAssetHandoverId(handoverDetails.getId());
    }
    if (null == handover) {
      throw new Exception("Handover doesn't exists");
    }
    User actionUser = userService.findById(actionUserId);
    // For a hub-to-pilot handover with no sender yet, a non-pilot acting user, such as hub staff,
    // is recorded as the sender.
    if (handover.getHandoverType() == VehicleAssetHandoverType.PSE_PILOT
        && actionUser.getRole() != UserRole.PILOT.getValue()
        && null == handover.getFromUserId()) {
      handover.setFromUserId(actionUserId);
    }
    List<VehicleAssetHandoverItem> newItemList = new ArrayList<>();
    // get all items for this handover
    List<VehicleAssetHandoverItem> previousItems = vehicleAssetHandoverItemService
        .getItemsByVehicleAssetHandoverId(handover.getId());
    // The last completed handover for the vehicle is the reference for what should be on board.
    // Only its items marked PRESENT or PRESENT_CHALLAN go into presentItemMap, keyed by vehicle
    // asset id.
    VehicleAssetHandover lastCompletedHandover =
        getLastCompletedHandover(handover.getVehicleNumber());
    List<VehicleAssetHandoverItem> presentItems = new ArrayList<>();
    if (null != lastCompletedHandover) {
      presentItems = vehicleAssetHandoverItemService
          .getItemsByHandoverIdAndStatus(lastCompletedHandover.getId(),
              VehicleAssetMarkedStatus.PRESENT, VehicleAssetMarkedStatus.PRESENT_CHALLAN);
    }
    Map<Long, VehicleAssetHandoverItem> presentItemMap =
        presentItems.stream().collect(Collectors.toMap(x -> x.getVehicleAssetId(), x -> x));
    // When a pilot answers a RECHECK, the status the caller sent is discarded and the next status
    // is computed here. Only items that were marked RECHECK and also appear in the incoming list
    // are compared. Any mismatch gives CONFLICT, otherwise the result is COMPLETED.
    if (handover.getStatus() == VehicleAssetHandoverStatus.RECHECK
        && actionUser.getRole() == UserRole.PILOT.getValue()) {
      List<VehicleAssetDetailsDto> vehicleAssets = handoverDetails.getItems() == null ?
          new ArrayList<>() :
          handoverDetails.getItems();
      List<VehicleAssetHandoverItem> recheckItems =
          previousItems.stream().filter(x -> x.getMarkedStatus() == VehicleAssetMarkedStatus.RECHECK)
              .collect(Collectors.toList());
      // Starts from COMPLETED. A recheck item missing from the incoming list leaves it unchanged,
      // and an empty incoming list also yields COMPLETED.
      VehicleAssetHandoverStatus nextStatus = VehicleAssetHandoverStatus.COMPLETED;
      outer:
      for (VehicleAssetHandoverItem recheckItem : recheckItems) {
        for (VehicleAssetDetailsDto vehicleAsset : vehicleAssets) {
          if (recheckItem.getVehicleAssetId().equals(vehicleAsset.getVehicleAssetId())) {
            VehicleAssetHandoverItem incomingPresentAssetItem = presentItemMap
                .get(vehicleAsset.getVehicleAssetId());
            // There are two conflict cases. First, the asset was present on the last completed
            // handover and that mark isBetterThan the pilot's new mark. Second, the asset was not
            // present there and the pilot marks it anything other than PRESENT. For example, if
            // asset 9 was absent from the last completed handover and the pilot now marks it
            // PRESENT_CHALLAN, the result is CONFLICT, and the labelled break stops both loops.
            if (null != incomingPresentAssetItem &&
                incomingPresentAssetItem.getMarkedStatus().isBetterThan(vehicleAsset.getStatus())) {
              nextStatus = VehicleAssetHandoverStatus.CONFLICT;
              break outer;
            } else if (null == incomingPresentAssetItem
                && vehicleAsset.getStatus() != VehicleAssetMarkedStatus.PRESENT) {
              nextStatus = VehicleAssetHandoverStatus.CONFLICT;
              break outer;
            }
          }
        }
      }
      handoverDetails.setStatus(nextStatus);
    }

    // Merges the incoming marks with the items already stored for this handover. Only incoming
    // assets end up in newItemList. Stored items that the caller did not send are not saved again
    // and keep their old marks.
    if (!CollectionUtils.isEmpty(handoverDetails.getItems())) {
      VehicleAssetHandoverItem item;
      Map<Long, VehicleAssetHandoverItem> previousItemMap =
          previousItems.stream().collect(Collectors.toMap(x -> x.getVehicleAssetId(), x -> x));
      List<VehicleAssetDetailsDto> vehicleAssets = handoverDetails.getItems();
      if (!CollectionUtils.isEmpty(vehicleAssets)) {
        for (VehicleAssetDetailsDto vehicleAsset : vehicleAssets) {
          item = null;
          // An existing item is changed in place, so saving it updates the same row instead of
          // adding a duplicate.
          if (previousItemMap.containsKey(vehicleAsset.getVehicleAssetId())) {
            item = previousItemMap.get(vehicleAsset.getVehicleAssetId());
            item.setMarkedStatus(vehicleAsset.getStatus());
            item.setLastUpdatedBy(actionUserId);
          } else {
            // A new item is tied to handover.getId(). For a newly created handover this id comes
            // from the saved entity returned by createHandover.
            item = new VehicleAssetHandoverItem(handover.getId(),
                vehicleAsset.getVehicleAssetId(), vehicleAsset.getStatus(), actionUserId);
          }
          newItemList.add(item);
        }
      }
    }

    // With no incoming items, the stored items are reused. Validation, missing-item checks and the
    // final save then work on the existing marks.
    if (CollectionUtils.isEmpty(newItemList)) {
      newItemList = previousItems;
    }

    // Runs only when completing and a previous completed handover exists to compare against. It
    // decides who answers for items that were present before and are not PRESENT now.
    if (handoverDetails.getStatus() == VehicleAssetHandoverStatus.COMPLETED
        && null != lastCompletedHandover) {
      Long responsibleUserId = null;
      boolean notifyForMissingItems = false;
      // If the last handover is complete for this tracking point, the sender of this handover held
      // the assets and is responsible. Otherwise the pilot of the incoming primary activity is
      // used, if there is one. responsibleUserId may stay null.
      if (vehicleAssetHandoverValidationService
          .isLastHandoverComplete(lastCompletedHandover, handover.getVehicleNodeTrackingId())) {
        responsibleUserId = handover.getFromUserId();
        notifyForMissingItems = true;
      } else {
        PilotActivity incomingPrimaryPilotActivity = activityService
            .getIncomingHandoverPrimaryActivityOnVnt(handover.getVehicleNodeTrackingId(),
                vehicleNumber, lastCompletedHandover);
        if (null != incomingPrimaryPilotActivity) {
          responsibleUserId = incomingPrimaryPilotActivity.getPilotId();
        }
      }
      // Any mark other than exactly PRESENT counts as missing, including PRESENT_CHALLAN. For
      // example, asset 3 was PRESENT before and is now ABSENT, so it gets the responsible user and
      // its id is collected for the notification.
      List<Long> missingItemIdList = new ArrayList<>();
      // Responsibility is set only on the in-memory items. It is persisted by the item save
      // further down.
      for (VehicleAssetHandoverItem assetHandoverItem : newItemList) {
        if (assetHandoverItem.getMarkedStatus() != VehicleAssetMarkedStatus.PRESENT
            && presentItemMap.containsKey(assetHandoverItem.getVehicleAssetId())) {
          assetHandoverItem.setResponsibleUserId(responsibleUserId);
          missingItemIdList.add(assetHandoverItem.getVehicleAssetId());
        }
      }

      // A penalty notification goes out only when a pilot is the sender and the sender was chosen
      // as responsible. Hub-to-pilot handovers never trigger it here.
      if (notifyForMissingItems && (handover.getHandoverType() == VehicleAssetHandoverType.PILOT_PSE
          || handover.getHandoverType() == VehicleAssetHandoverType.PILOT_PILOT)) {
        notifyPilotAboutMissingItems(responsibleUserId,
            lastCompletedHandover.getVehicleNodeTrackingId(),
            handover.getVehicleNodeTrackingId(), missingItemIdList);
      }
    }

    // this function is validating newItem as well
    VehicleAssetHandover mostRecentHandover =
        getMostRecentHandover(handover.getVehicleNumber());
    // Validation runs after all marks and responsibilities are set and before anything is saved.
    // If it throws, the transaction rolls back and nothing written earlier in this call is kept.
    vehicleAssetHandoverValidationService
        .validateUpdateHandover(handover, mostRecentHandover, newItemList, handoverDetails.getStatus(),
            actionUserId);

    // The handover is saved before its items, and items are saved only when there are some. The
    // notification is sent last, after both saves have been issued.
    handover.setStatus(handoverDetails.getStatus());
    handover.setLastUpdatedBy(actionUserId);
    save(handover);
    if (newItemList.size() > 0) {
      vehicleAssetHandoverItemService.save(newItemList);
    }
    asyncLazyService.sendHandoverNotifications(handover);
    return handover;
  }

  /**
   * Convenience overload that never skips the P2P initiation check.
   */
  @Override
  public VehicleAssetHandover updateHandover(HandoverDto handoverDetails,
      Long vehicleNodeTrackingId, String vehicleNumber, Long actionUserId)
      throws InvalidActionException, Exception {
    return updateHandover(handoverDetails, vehicleNodeTrackingId, vehicleNumber, actionUserId,
        false);
  }
  
  /**
   * Derives the handover type from the two users' roles. No sender means hub to pilot. Pilot to
   * pilot is PILOT_PILOT, and pilot to a non-pilot is PILOT_PSE. A non-pilot sender falls through
   * to the default at the end. toUser must be non-null whenever fromUser is.
   */
  private VehicleAssetHandoverType getHandoverType(User fromUser, User toUser) {
    if (null == fromUser) {
      // Handover from Any HUB to a pilot
      return VehicleAssetHandoverType.PSE_PILOT;
    } else if (fromUser.getRole().intValue() == UserRole.PILOT.getValue()
        && toUser.getRole().intValue() == UserRole.PILOT.getValue()) {
      // Handover from Any pilot to a pilot
      return VehicleAssetHandoverType.PILOT_PILOT;
    } else if (fromUser.getRole().intValue() == UserRole.PILOT.getValue() && toUser
        .getRole().intValue() != UserRole.PILOT.getValue()) {
      // Handover from Any PILOT to any HUB
      return VehicleAssetHandoverType.PILOT_PSE;
    }
    // SHOULD NEVER REACH HERE
    return VehicleAssetHandoverType.PSE_PILOT;
  }
  
  /**
   * Plain repository save. The annotated methods in this class call it for both inserts and
   * updates.
   */
  public VehicleAssetHandover save(VehicleAssetHandover vehicleAssetHandover) {
    return vehicleAssetHandoverRepository.save(vehicleAssetHandover);
  }

  /**
   * Works out which handover a pilot should start at this tracking point, based on the last
   * completed handover. Any action type other than start or end gives null.
   */
  @Override
  public VehicleAssetHandoverType getHandoverTypeToBeInitiatedForPilot(Long vntId,
      String vehicleNumber,
      VehicleAssetHandover lastHandover,
      PilotDutyActionType handoverActionType) {
    // A null vehicle number gives null before any lookup runs.
    if (null == vehicleNumber) {
      return null;
    }
    // Uses the caller's handover when given, so the caller can avoid a second query. Otherwise the
    // last completed one for the vehicle is loaded.
    if(null == lastHandover) {
      lastHandover = getLastCompletedHandover(vehicleNumber);
    }

    // At activity start, if the last handover is complete here and went pilot to hub, the hub now
    // holds the assets, so the result is PSE_PILOT. If it went to a pilot, the result is
    // PILOT_PILOT. With no usable last handover, the hub is assumed to hand over, so the result is
    // also PSE_PILOT.
    if (handoverActionType == PilotDutyActionType.ACTIVITY_START_HANDOVER) {
      if (null != lastHandover && vehicleAssetHandoverValidationService
          .isLastHandoverComplete(lastHandover, vntId)) {
        if (lastHandover.getHandoverType() == VehicleAssetHandoverType.PILOT_PSE) {
          return VehicleAssetHandoverType.PSE_PILOT;
        } else {
          return VehicleAssetHandoverType.PILOT_PILOT;
        }
      } else {
        return VehicleAssetHandoverType.PSE_PILOT;
      }
    } else if (handoverActionType == PilotDutyActionType.ACTIVITY_END_HANDOVER) {
      // At activity end with a completed last handover, the pilot hands straight to the next pilot
      // only if the next primary activity is still PLANNED and starts within the freeze delta.
      // Otherwise the assets go to the hub. If the last handover is not complete here, the result
      // is null.
      if (null != lastHandover && vehicleAssetHandoverValidationService
          .isLastHandoverComplete(lastHandover, vntId)) {
        PilotActivity primaryActivity = activityService.getPrimaryActivityOnVnt(vntId);
        // The start is measured in milliseconds from now, and a start already in the past gives a
        // negative value that also passes. For example, a start 1,800,000 ms away with a delta of
        // 3,600,000 gives PILOT_PILOT.
        if (null != primaryActivity && primaryActivity.getActivityStatus() == ActivityStatus.PLANNED &&
            (primaryActivity.getExpectedStartTimestamp().getMillis() - DateTime.now().getMillis()
                <= PilotAllocationConstant.matchingFreeezeDeltaForActivity(primaryActivity))) {
          return VehicleAssetHandoverType.PILOT_PILOT;
        } else {
          return VehicleAssetHandoverType.PILOT_PSE;
        }
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Builds the panel view for the handover due at a tracking point. It first decides whether a
   * start or end handover applies, then resolves the sending and receiving users. It throws
   * NO_HANDOVER_IS_SUPPOSED_TO_HAPPEN when no valid pair of users remains.
   */
  @Override
  public PrimePanelHandoverDto getHandoverDetailsDtoForVnt(Long vehicleNodeTrackingId,
      String vehicleNumber, String location)
      throws Exception, InvalidActionException {
    // A null location skips the enablement check entirely. Only a non-null location where P2P is
    // disabled throws.
    if (null != location && !vehicleAssetHandoverValidationService.isHandoverEnabled(location)) {
      throw new Exception("P2P is disabled");
    }
    // Unlike getMostRecentHandover, this looks up by tracking id, not vehicle number.
    VehicleAssetHandover mostRecentHandover = vehicleAssetHandoverRepository
        .findTop1ByVehicleNodeTrackingIdAndIsActiveTrueOrderByIdDesc(vehicleNodeTrackingId);
    // nextActivity is the primary activity on this tracking point, meaning the pilot who picks the
    // vehicle up. incomingActivity is the one handing over here. Either may be null.
    PilotActivity nextActivity = activityService.getPrimaryActivityOnVnt(vehicleNodeTrackingId),
        incomingActivity = activityService
            .getIncomingHandoverPrimaryActivityOnVnt(vehicleNodeTrackingId, vehicleNumber, null);
    boolean startHandoverInitiated = false, endHandoverInitiated = false;
    Long fromUserId = null, toUserId = null;
    VehicleAssetHandover handover = null;
    PilotDutyActionType actionType = null;
    log.info("vehicleNodeTrackingId {},  mostRecentHandover {}, incomingActivity {}, nextActivity {}",
        vehicleNodeTrackingId, mostRecentHandover, incomingActivity, nextActivity);

    // If a start handover already exists for the next activity, no new action is chosen. The
    // existing handover is returned further down.
    startHandoverInitiated = vehicleAssetHandoverValidationService
        .checkHandoverInitiatedForThisActivity(nextActivity, vehicleNodeTrackingId,
            PilotDutyActionType.ACTIVITY_START_HANDOVER, mostRecentHandover);
    
    // Without a start handover, the three branches are tried in order. A next activity that has
    // left PLANNED is an error. An incoming activity that is running or done needs its end
    // handover first, or the start once that end handover is COMPLETED. Otherwise a next activity
    // that has not started gets a start handover.
    if(!startHandoverInitiated) {
      if(nextActivity != null && nextActivity.getActivityStatus() != ActivityStatus.PLANNED) {
        // Next activity has already left the planned state,
        // so no start handover is supposed to happen for this vntId
        throw new InvalidActionException(ErrorCode.NO_HANDOVER_IS_SUPPOSED_TO_HAPPEN);
      } else if (null != incomingActivity && Arrays
          .asList(ActivityStatus.IN_PROGRESS, ActivityStatus.COMPLETED)
          .contains(incomingActivity.getActivityStatus())) {
        // When an end handover is initiated but not yet COMPLETED, actionType stays null. The
        // initiated handover is then shown as it is.
        endHandoverInitiated = vehicleAssetHandoverValidationService
            .checkHandoverInitiatedForThisActivity(incomingActivity, vehicleNodeTrackingId,
                PilotDutyActionType.ACTIVITY_END_HANDOVER, mostRecentHandover);
        // Check if incoming activity handover is not initiated yet
        if (!endHandoverInitiated) {
          actionType = PilotDutyActionType.ACTIVITY_END_HANDOVER;
        } else if (endHandoverInitiated
            && mostRecentHandover.getStatus() == VehicleAssetHandoverStatus.COMPLETED) {
          actionType = PilotDutyActionType.ACTIVITY_START_HANDOVER;
        }
      } else if (null != nextActivity && !activityActionValidation.checkHasStarted(nextActivity)) {
        // if next activity is not started yet
        actionType = PilotDutyActionType.ACTIVITY_START_HANDOVER;
      }
    }
    log.info("startHandoverInitiated {}, endHandoverInitiated {}, actionType {}",
        startHandoverInitiated, endHandoverInitiated,
        actionType != null ? actionType.name() : null);

    // No new action means the existing handover, if one was found, is returned with its own users.
    // If none was found, both users stay null and the final check throws.
    if (actionType == null) {
      if (startHandoverInitiated || endHandoverInitiated) {
        // return the existing handover
        handover = mostRecentHandover;
        fromUserId = mostRecentHandover.getFromUserId();
        toUserId = mostRecentHandover.getToUserId();
      }
    } else {
      // For an end handover, the sender is the incoming pilot. The receiver is null for a hub or
      // the next pilot for pilot to pilot. A null type with a next activity present switches to
      // the start-handover path below.
      if (actionType == PilotDutyActionType.ACTIVITY_END_HANDOVER) {
        VehicleAssetHandoverType handoverType = getHandoverTypeToBeInitiatedForPilot(
            vehicleNodeTrackingId, vehicleNumber, mostRecentHandover,
            PilotDutyActionType.ACTIVITY_END_HANDOVER);
        log.info("ACTIVITY_END_HANDOVER Handover type {}", handoverType);
        if (null == handoverType) {
          if (null != nextActivity) {
            actionType = PilotDutyActionType.ACTIVITY_START_HANDOVER;
          }
        } else {
          fromUserId = incomingActivity.getPilotId();
          if (handoverType == VehicleAssetHandoverType.PILOT_PSE) {
            toUserId = null;
          } else if (handoverType == VehicleAssetHandoverType.PILOT_PILOT) {
            toUserId = nextActivity.getPilotId();
          }
        }
      }
      // This is reached either directly or after the end-handover fallback above, which is why it
      // is a separate if and not an else.
      if (actionType == PilotDutyActionType.ACTIVITY_START_HANDOVER) {
        if (null == nextActivity) {
          // With no next pilot, the newest handover is shown with its receiver as both sender and
          // receiver.
          if (null != mostRecentHandover) {
            // no pilot allocated to the Vehicle
            //but handover initiated for the end of incoming activity
            handover = mostRecentHandover;
            fromUserId = mostRecentHandover.getToUserId();
            toUserId = mostRecentHandover.getToUserId();
          }
        } else {
          // For a start handover the next pilot always receives. A hub sender is left null. For
          // pilot to pilot, the sender is whoever received the last completed handover for the
          // vehicle.
          VehicleAssetHandoverType handoverType = getHandoverTypeToBeInitiatedForPilot(
              vehicleNodeTrackingId,
              vehicleNumber, mostRecentHandover, PilotDutyActionType.ACTIVITY_START_HANDOVER);
          log.info("ACTIVITY_START_HANDOVER Handover type {}", handoverType);
          if (null != handoverType) {
            toUserId = nextActivity.getPilotId();
            if (handoverType == VehicleAssetHandoverType.PSE_PILOT) {
              fromUserId = null;
            } else if (handoverType == VehicleAssetHandoverType.PILOT_PILOT) {
              VehicleAssetHandover lastCompletedHandover =
                  getLastCompletedHandover(vehicleNumber);
              fromUserId = lastCompletedHandover.getToUserId();
            }
          }
        }
      }
    }
    log.info("handOver {}, fromUserId {}, toUserId {}, actionType {}",
        handover != null ? handover.toString() : null,
        fromUserId, toUserId, actionType != null ? actionType.name() : null);
    // The receiver is shown only when that pilot is on a P2P-enabled device. Otherwise toUser
    // stays null even though toUserId was resolved.
    PrimePanelHandoverDto dto = new PrimePanelHandoverDto();
    if (null != handover) {
      dto.setHandoverId(handover.getId());
      dto.setStatus(handover.getStatus());
    }
    dto.setVehicleNodeTrackingId(vehicleNodeTrackingId);
    if (null != fromUserId) {
      log.info("fromUserId {}", fromUserId);
      dto.setFromUser(new UserDto(userService.findById(fromUserId)));
      log.info("fromUserId {}", dto.getFromUser());
    }
    if (null != toUserId) {
      log.info("toUserId {}", toUserId);
      if (pilotDeviceService.isPilotOnP2PEnabledDevice(toUserId)) {
        dto.setToUser(new UserDto(userService.findById(toUserId)));
        log.info("toUserId {}", dto.getToUser());
      }
    }

    // Throws when neither user could be shown, when the receiver equals the sender, or when the
    // validation service reports a pilot freeze case for these activities.
    if ((null == dto.getFromUser() && null == dto.getToUser())
        || (null != dto.getToUser() && dto.getToUser().equals(dto.getFromUser()))
        || vehicleAssetHandoverValidationService
        .checkIfPilotFreezeCase(incomingActivity, nextActivity, null)) {
      log.info("no handover zone !!!!, pilot freeze case");
      throw new InvalidActionException(ErrorCode.NO_HANDOVER_IS_SUPPOSED_TO_HAPPEN);
    }
    log.info("dto before {}",dto.toString());
    // handover may be null here, for a handover not yet created. The item service is given the
    // vehicle number so it can still produce the item list.
    dto.setItems(vehicleAssetHandoverItemService
        .getHandoverItemsforHandover(handover, vehicleNumber, HistoryTriggerSource.PSE, null));
    log.info("dto after {}",dto.toString());
    return dto;
  }
  
  /**
   * Does the same DTO assembly and validity check as the end of getHandoverDetailsDtoForVnt, but
   * with users and handover already resolved and without the logging.
   */
  private PrimePanelHandoverDto getPrimePanelHandoverDto(Long vehicleNodeTrackingId,
      String vehicleNumber, PilotActivity nextActivity,
      PilotActivity incomingActivity,
      Long fromUserId,
      Long toUserId, VehicleAssetHandover handover) throws InvalidActionException {
    
    PrimePanelHandoverDto dto = new PrimePanelHandoverDto();
    
    if (null != handover) {
      dto.setHandoverId(handover.getId());
      dto.setStatus(handover.getStatus());
    }
    dto.setVehicleNodeTrackingId(vehicleNodeTrackingId);
    
    if (null != fromUserId) {
      dto.setFromUser(new UserDto(userService.findById(fromUserId)));
    }
    if (null != toUserId && pilotDeviceService.isPilotOnP2PEnabledDevice(toUserId)) {
      dto.setToUser(new UserDto(userService.findById(toUserId)));
    }

    if ((null == dto.getFromUser() && null == dto.getToUser())
        || (null != dto.getToUser() && dto.getToUser().equals(dto.getFromUser()))
        || vehicleAssetHandoverValidationService
        .checkIfPilotFreezeCase(incomingActivity, nextActivity, null)) {
      throw new InvalidActionException(ErrorCode.NO_HANDOVER_IS_SUPPOSED_TO_HAPPEN);
    }

    dto.setItems(vehicleAssetHandoverItemService
        .getHandoverItemsforHandover(handover, vehicleNumber, HistoryTriggerSource.PSE, null));
    
    return dto;
  }

  /**
   * Builds a panel DTO straight from a stored handover. Unlike getHandoverDetailsDtoForVnt, it
   * skips the P2P device and freeze checks and returns null for a null handover.
   */
  @Override
  public PrimePanelHandoverDto getHandoverDetails(VehicleAssetHandover handover) {
    if (null == handover) {
      return null;
    }
    PrimePanelHandoverDto handoverDto = new PrimePanelHandoverDto();

    handoverDto.setHandoverId(handover.getId());
    handoverDto.setVehicleNodeTrackingId(handover.getVehicleNodeTrackingId());
    handoverDto.setStatus(handover.getStatus());

    if (null != handover.getFromUserId()) {
      handoverDto.setFromUser(new UserDto(userService.findById(handover.getFromUserId())));
    }

    if (null != handover.getToUserId()) {
      handoverDto.setToUser(new UserDto(userService.findById(handover.getToUserId())));
    }

    handoverDto.setItems(vehicleAssetHandoverItemService
        .getHandoverItemsforHandover(handover, handover.getVehicleNumber(), HistoryTriggerSource.PSE,
            null));

    return handoverDto;
  }

  /*
  1. If activity planned and allocated vehicle assets given to pilot
  2. If activity inprogress and allocated vehicle assets are with pilot
   */
  @Override
  public ActivityAssetStatus hasAssets(PilotActivity activity,
      List<PilotActivityPlan> pilotActivityPlanList, boolean considerIncomplete,
      Long userIdResponsibleForChange) {
    // While both the asset-hold and cash-advance properties are off, only the system user gets a
    // real check, and every other caller gets NO_ASSETS. Otherwise the activity's plans are loaded
    // when not supplied. A tracking id is picked from the plans, and the decision is passed to
    // getPilotAssetStatus.
    if (!primePropertyService
        .getBoolean(PrimePropertyName.ENABLE_ASSET_HOLD_CHECK, false) &&
        !primePropertyService.getBoolean(PrimePropertyName.ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE,
            false) && !userIdResponsibleForChange.equals(Constants.SYSTEM_USER)) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    
    // A null activity gives NO_ASSETS before any plan lookup.
    if (null == activity) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    // An empty or null list passed in is replaced by the activity's active plans from the plan
    // service.
    if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
      pilotActivityPlanList = activityPlanService
          .findAllActivePlanByPilotActivityId(activity.getId());
    }

    if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    // Decide about vehicle node tracking ID
    Long vehicleNodeTrackingId = null;
    // A planned activity is checked at its first plan's tracking point, where it picks up. An
    // in-progress one is checked at its last plan's point, where it hands back. Any other status
    // leaves the id null, which getPilotAssetStatus turns into NO_ASSETS. The pilot role is always
    // taken from the first plan.
    if (activity.getActivityStatus() == ActivityStatus.PLANNED) {
      vehicleNodeTrackingId = pilotActivityPlanList.get(0)
          .getVehicleNodeTrackingId();
    } else if ( activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
      vehicleNodeTrackingId = pilotActivityPlanList.get(pilotActivityPlanList.size() - 1)
          .getVehicleNodeTrackingId();
    }

    return getPilotAssetStatus(activity, vehicleNodeTrackingId,
        pilotActivityPlanList.get(0).getPilotRole(), considerIncomplete);
  }

  /**
   * Combines two independent checks into one of four results: whether vehicle assets are with the
   * pilot and whether the trip advance was given. The asset check applies only to PLANNED or
   * IN_PROGRESS activities at nodes where handover is enabled.
   */
  @Override
  public ActivityAssetStatus getPilotAssetStatus(PilotActivity activity, Long vehicleNodeTrackingId,
      PilotRole pilotRole, boolean considerIncomplete) {

    if (null == activity) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    if (null == vehicleNodeTrackingId) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    // pilotRole must be non-null, because equals is called on it.
    if (pilotRole.equals(PilotRole.DRY_RUN)) {
      // dry run pilots are not considered to hold assets
      return ActivityAssetStatus.NO_ASSETS;
    }

    if (activity.getVehicleNumber() == null) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    // The advance is checked only when the cash-advance property is on. With the property off,
    // tripAdvanceGiven stays false.
    boolean tripAdvanceGiven = false;
    if(primePropertyService
        .getBoolean(PrimePropertyName.ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE,
            false)) {
      // advance counts as given when none is pending for this tracking id
      tripAdvanceGiven = !vehicleTrackingTriggerService.isAdvancePendingForTrackingId(vehicleNodeTrackingId);
    }


    boolean vehicleAssetsGiven = false;

    // For a planned activity, assets count as given once the pilot has received them here. With
    // considerIncomplete, an unfinished received handover also counts.
    if (activity.getActivityStatus() == ActivityStatus.PLANNED) {

      // Consider assets given to pilot only if handover is enabled at the start node.
      if (vehicleAssetHandoverValidationService
          .isHandoverEnabled(activity.getStartNodeId(), activity.getStartNodeType())) {
        VehicleAssetHandover receivedHandover =
            getReceivedHandover(vehicleNodeTrackingId, activity.getPilotId());
        if (null != receivedHandover) {
          // With considerIncomplete false, a received handover that is not COMPLETED leaves
          // vehicleAssetsGiven false.
          if (receivedHandover.getStatus() != VehicleAssetHandoverStatus.COMPLETED) {
            // basically a new initiated handover or recheck case when you want to consider all.
            if (considerIncomplete) {
              vehicleAssetsGiven = true;
            }
          } else {
            // Received handover completed; assets held until the released handover completes
            VehicleAssetHandover releasedHandover =
                getReleasedHandover(vehicleNodeTrackingId, activity.getPilotId());
            // If the pilot has no released handover at this point, or it is not COMPLETED, the
            // pilot still holds the assets.
            if (null == releasedHandover ||
                releasedHandover.getStatus() != VehicleAssetHandoverStatus.COMPLETED) {
              vehicleAssetsGiven = true;
            }
          }
        }
      }

    } else if (activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {

      // Assets given to pilot going back to base.
      if (vehicleAssetHandoverValidationService
          .isHandoverEnabled(activity.getEndNodeId(), activity.getEndNodeType())) {

        // The in-progress check uses the end tracking point chosen by hasAssets. The pilot holds
        // assets only if the last handover is complete for that point and the pilot has not
        // finished releasing them there.
        Long activityEndVehicleNodeTrackingId = vehicleNodeTrackingId;

        // We require that last handover is complete
        VehicleAssetHandover lastCompletedHandover =
            getLastCompletedHandover(activity.getVehicleNumber());
        if (vehicleAssetHandoverValidationService
            .isLastHandoverComplete(lastCompletedHandover, activityEndVehicleNodeTrackingId)) {

          VehicleAssetHandover releasedHandover =
              getReleasedHandover(activityEndVehicleNodeTrackingId, activity.getPilotId());
          if (null == releasedHandover ||
              releasedHandover.getStatus() != VehicleAssetHandoverStatus.COMPLETED) {
            vehicleAssetsGiven = true;
          }
        }
      }
    }
    log.info("P2P Handover::hasAssets.input:: Pilot Activity {} :: VNT_ID {} :: considerIncomplete {}"
        , activity.getId(), vehicleNodeTrackingId, considerIncomplete);

    log.info("P2P Handover::hasAssets.output::{}", vehicleAssetsGiven);

    log.info("P2P Handover::tripAdvance.output::{}", tripAdvanceGiven);

    // For example, assets held and advance given gives TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN, and
    // assets held without the advance gives VEHICLE_ASSETS_GIVEN.
    if (vehicleAssetsGiven && tripAdvanceGiven) {
      return ActivityAssetStatus.TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN;
    } else if (vehicleAssetsGiven) {
      return ActivityAssetStatus.VEHICLE_ASSETS_GIVEN;
    } else if (tripAdvanceGiven) {
      return ActivityAssetStatus.TRIP_ADVANCE_GIVEN;
    } else {
      return ActivityAssetStatus.NO_ASSETS;
    }
  }

  /*
  Should be called in transaction
  Soft-deletes this handover and its items
   */
  @Transactional(rollbackFor = Exception.class)
  @Override
  public void deleteHandover(VehicleAssetHandover handover) {
    // A null handover or one already marked inactive is left untouched. Once the flag is set, the
    // active-only queries in this class no longer return it.
    if (null == handover || handover.getIsActive() == Boolean.FALSE) {
      return;
    }
    handover.setIsActive(Boolean.FALSE);
    save(handover);
    // Items are loaded after the handover is saved, and each is flagged inactive before a single
    // batch save. The transaction makes the two saves succeed or fail together.
    List<VehicleAssetHandoverItem> items =
        vehicleAssetHandoverItemService.getItemsByVehicleAssetHandoverId(handover.getId());
    if (!CollectionUtils.isEmpty(items)) {
      for (VehicleAssetHandoverItem item : items) {
        item.setIsActive(Boolean.FALSE);
      }
      vehicleAssetHandoverItemService.save(items);
    }
  }

  /**
   * Looks the handover up by id and then soft-deletes it. An unknown id gives null, which the
   * other overload ignores.
   */
  @Override
  public void deleteHandover(Long handoverId) {
    VehicleAssetHandover vehicleAssetHandover = getByVehicleAssetHandoverId(handoverId);
    deleteHandover(vehicleAssetHandover);
  }

  /**
   * Sends the responsible pilot an in-app penalty notification listing the missing assets and
   * their total cost. It returns without sending when data is missing or the total cost is zero.
   */
  private void notifyPilotAboutMissingItems(Long pilotId, Long startHandoverVnt, Long endHandoverVnt,
      List<Long> missingItemIdList) {
    // Every failure is caught and logged here, so a notification problem never throws into
    // updateHandover or rolls back its transaction.
    try {
      PilotActivity responsiblePilotActivity =
          activityService.getActivityByPilotIdAndVntId(pilotId, startHandoverVnt);
      if (null == responsiblePilotActivity) {
        return;
      }
      if (CollectionUtils.isEmpty(missingItemIdList)) {
        return;
      }
      // The notification text needs the activity's actual start date, so an activity that never
      // started gets no notification.
      if (null == responsiblePilotActivity.getActualStartTimestamp()) {
        return;
      }
      User user = userService.findById(responsiblePilotActivity.getPilotId());
      if (null == user) {
        return;
      }
      HashMap<String, String> parameters = new HashMap<>();
      parameters.put("firstName", user.getFirstName());
      parameters.put("vehicleNumber", responsiblePilotActivity.getVehicleNumber());
      parameters.put("activityStartDate",
          responsiblePilotActivity.getActualStartTimestamp().toString("dd MMM"));
      Hub startHub = hubService.findByHubId(responsiblePilotActivity.getStartNodeId());
      if (null == startHub) {
        return;
      }
      parameters.put("startHub", startHub.getCode());
      List<VehicleNodeTrackingDto> vehicleNodeTrackingDtoList =
          vehicleTrackingTriggerService.getVehicleTrackingInfo(Arrays.asList(endHandoverVnt));
      if (CollectionUtils.isEmpty(vehicleNodeTrackingDtoList)) {
        return;
      }
      Hub endHub = hubService.findByHubId(vehicleNodeTrackingDtoList.get(0).getNodeId());
      if (null == endHub) {
        return;
      }
      parameters.put("endHub", endHub.getCode());
      Map<Long, VehicleAsset> vehicleAssetIdVehicleAssetMap =
          vehicleAssetService
              .getAssetIdVehicleAssetMap(vehicleAssetService.getAllAssets(), null);
      List<String> missingItemNames = new ArrayList<>();
      // Assets with zero cost are left out of both the name list and the total. For example, costs
      // of 500, 0 and 250 give two names and a cost of 750.
      int cost = 0;
      for (Long vehicleAssetId : missingItemIdList) {
        VehicleAsset missingAsset = vehicleAssetIdVehicleAssetMap.get(vehicleAssetId);
        if (missingAsset.getCost() == 0) {
          continue;
        }
        missingItemNames.add(missingAsset.getName());
        cost += missingAsset.getCost();
      }
      // If every missing asset costs zero, no notification is sent.
      if (cost == 0) {
        return;
      }
      String missingAssetsNameFormattedString =
          StringUtils.collectionToDelimitedString(missingItemNames, ", ");
      parameters.put("vehicleAssets", missingAssetsNameFormattedString);
      parameters.put("missingAssetCost", String.valueOf(cost));
      String missingAssetNotificationBodyTemplate =
          pilotAppNotificationTemplateService
              .getNotificationFormattedString(
                  PilotAppNotificationType.ACTIVITY_HANDOVER_MISSED_ITEM_PENALTY,
                  responsiblePilotActivity.getPilotId(), parameters);
      if (null == missingAssetNotificationBodyTemplate) {
        return;
      }
      // The template body is the formatted text from the pilot app template service. The landing
      // URL for INFORMATION notifications comes from the notification service.
      NotificationTemplateDto notificationTemplateDto = NotificationTemplateDto.builder()
          .notificationAction(NotificationAction.WEBVIEW)
          .notificationType(NotificationType.INFORMATION)
          .webpageUrl(notificationService.getLandingUrl(NotificationType.INFORMATION))
          .notificationTitle("Missing assets")
          .notificationContent(missingAssetNotificationBodyTemplate)
          .campaignName("Vehicle Assets")
          .createdBy(1L)
          .lastUpdatedBy(1L).build();

      // The condition tree targets a group holding only the responsible pilot's user id.
      LogicNode conditionsTree = LogicNode
          .builder().value("$in")
          .leftNode(LogicNode.builder().value("@user_id").build())
          .rightNode(
              LogicNode.builder().value(String.valueOf(responsiblePilotActivity.getPilotId()))
                  .build()).build();

      NotificationGroupDto notificationGroupDto = NotificationGroupDto.builder()
          .groupName("Selected Pilot")
          .conditionsTree(conditionsTree)
          .isActive(false).createdBy(1L).lastUpdatedBy(1L).build();

      // The event is scheduled to start now, with an end time one day later.
      NotificationEventDto notificationEventDto = NotificationEventDto.builder()
          .eventType(NotificationEventType.SCHEDULED)
          .conditionalScheduleType(ConditionalScheduleType.NOW)
          .schedule("* * * * * * *")
          .startTimestamp(DateTime.now())
          .endTimestamp(DateTime.now().plusDays(1))
          .createdBy(1L).lastUpdatedBy(1L).build();

      NotificationDto notificationDto = NotificationDto.builder()
          .notificationTemplate(notificationTemplateDto)
          .notificationGroup(notificationGroupDto)
          .notificationEvent(notificationEventDto)
          .build();
      notificationService.scheduleNotification(notificationDto);
    } catch (Exception e) {
      // The exception is passed as the argument for the {} placeholder, so it is logged as text in
      // the message.
      log.error("Some error occurred while sending asset missing notification {}", e);
    }
  }

  /**
   * Removes null ids from the caller's list in place before the query, so the list passed in must
   * be modifiable.
   */
  @Override
  public List<VehicleAssetHandover> getHandoversByVntIds(List<Long> vntIds) {
    vntIds.removeAll(Collections.singleton(null));
    return vehicleAssetHandoverRepository
        .findByVehicleNodeTrackingIdInAndIsActiveTrue(vntIds);
  }

  /**
   * Returns handovers for the given ids without filtering on the active flag. Ids with no row are
   * simply left out of the result.
   */
  @Override
  public List<VehicleAssetHandover> getByHandoverIds(List<Long> ids) {
    return vehicleAssetHandoverRepository.findAllById(ids);
  }

  /**
   * Returns the newest active COMPLETED handover that this user received, or null.
   */
  @Override
  public VehicleAssetHandover getMostRecentHandoverWithCompletedStatus(Long toUserId) {
    return vehicleAssetHandoverRepository.findTop1ByToUserIdAndStatusAndIsActiveIsTrueOrderByIdDesc(
        toUserId, VehicleAssetHandoverStatus.COMPLETED);
  }

  /**
   * Groups active handovers by tracking id. Tracking ids with no handovers have no key in the map.
   */
  @Override
  public Map<Long, List<VehicleAssetHandover>> getVntIdToHandoversMap(List<Long> vntIds) {
    List<VehicleAssetHandover> vehicleAssetHandovers = vehicleAssetHandoverRepository
        .findByVehicleNodeTrackingIdInAndIsActiveTrue(vntIds);
    return vehicleAssetHandovers.stream()
        .collect(Collectors.groupingBy(VehicleAssetHandover::getVehicleNodeTrackingId));
  }

  /**
   * True only when the handover exists, is not COMPLETED, and the pilot is its sender or receiver.
   * pilotId must be non-null, because equals is called on it.
   */
  @Override
  public boolean isPilotCurrentlyEngagedInHandOver(Long pilotId, VehicleAssetHandover handover) {
    if (handover != null
        && !VehicleAssetHandoverStatus.COMPLETED.equals(handover.getStatus())) {
      if (pilotId.equals(handover.getFromUserId()) || pilotId.equals(handover.getToUserId())) {
        return true;
      }
    }
    return false;
  }
}
