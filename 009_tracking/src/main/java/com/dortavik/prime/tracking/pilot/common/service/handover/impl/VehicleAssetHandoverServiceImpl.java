/*
 * Records and checks hand-overs of a vehicle's assets between users, where each hand-over has a
 * sender, a receiver, a status of INITIATED, CONFLICT or COMPLETED, and a link to a vehicle node
 * tracking (VNT). Create requests take their sender from the receiver of the vehicle's newest
 * active COMPLETED hand-over, derive the type from both users' roles, and are checked against an
 * earlier hand-over before being saved with their VNT relation. Updates call the asset tracking
 * API and the ticketing service, then settle on COMPLETED or CONFLICT and record blocked items for
 * open tickets. A hand-over stays in CONFLICT while blocked items remain, and completing one sends
 * notifications and publishes a closure event on a worker thread. Read-side methods build panel
 * and pilot-app views and decide activity start/end, cash closure and asset status from who
 * received the newest completed hand-over.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.InOutDrivingActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.publish.HandoverEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.HandOverEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.TicketCreationEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.VerifyTyreTicketEvent;
import com.dortavik.prime.tracking.pilot.common.dto.handover.BaseHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.CreateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandoverMetadata;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PilotAppHandoverActionDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PrimePanelHandOverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.HandoverBlockedItemStatus;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.TicketInfo;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.MessageType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.handover.HandoverBlockedItemName;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.HandoverBlockedItem;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VntHandoverRelation;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverRepo;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TicketingService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;
import com.dortavik.prime.tracking.pilot.common.service.asset.PilotAssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.pilot.common.service.handover.HandoverBlockedItemService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandOverValidatorServiceV2;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverItemService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VntHandoverRelationService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.EncryptDecrypt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class VehicleAssetHandoverServiceImpl implements VehicleAssetHandoverService {
  private static final Logger log = LoggerFactory.getLogger(VehicleAssetHandoverServiceImpl.class);
  private static final String VERIFY_TOOLS = "VERIFY_TOOLS";
  private static final String MISSED_ASSET = "MISSED_ASSET";

  /**
   * Pool used only by publishHandoverClosureEventAux, so publishing a closure event does not hold
   * up the calling thread.
   */
  @Autowired
  @Qualifier("PoolCacheExecutor")
  public ExecutorService executorService;
  @Autowired
  private UserService userService;
  @Autowired
  private ObjectMapper objectMapper;
  @Autowired
  private ActivityService activityService;
  @Autowired
  private PilotAppSessionService pilotAppSessionService;
  @Autowired
  private PilotDeviceService pilotDeviceService;
  @Autowired
  private ActivityPlanService activityPlanService;
  @Autowired
  private PrimePropertyService primePropertyService;
  @Autowired
  private ActivityActionValidation activityActionValidation;
  /**
   * Per-hand-over item store: saves the item lists and disputed items on update and supplies the
   * item-to-status map and dispute list for views.
   */
  @Autowired
  private VehicleAssetHandoverItemService handOverItemServiceV2;
  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private VntHandoverRelationService vntHandoverRelationService;
  @Autowired
  private VehicleAssetHandOverValidatorServiceV2 validatorServiceV2;
  @Autowired
  private VehicleAssetHandoverRepo vehicleAssetHandoverRepo;
  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Lazy
  @Autowired
  private AsyncLazyService asyncLazyService;
  @Autowired
  private PrimeNodeService primeNodeService;
  @Autowired
  @Qualifier("PilotAssetTrackingApiServiceImpl")
  private PilotAssetTrackingApiService pilotAssetTrackingApiService;
  @Autowired
  private EventSendingService eventSendingService;
  @Autowired
  private HandoverBlockedItemService handoverBlockedItemService;
  @Autowired
  private TicketingService ticketingService;

  /**
   * A format string with one %s slot; getTicketURL fills it with the ticket id to build the link
   * shown for each blocked item.
   */
  @Value("${asset.ticket.public.url.template}")
  private String assetTicketUrlTemplate;

  private VehicleAssetHandoverService getSpringProxy() {
    return applicationContext.getBean(getClass());
  }

  /**
   * Panel entry point that creates the hand-over when no id is given and then updates it in one
   * transaction, holding the HANDOVER_UPDATE_EVENT lock keyed by the DTO's vehicle number. The
   * sender is always reset here: it becomes the receiver of the newest completed hand-over, or the
   * session user when the vehicle has none yet.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, InvalidActionException.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandover createAndUpdateHandOver(UpdateHandoverDto updateHandoverDto,
      String hubCode)
      throws PrimeException, InvalidActionException {
    // The boolean result is ignored. The call matters only for the InvalidActionException it
    // throws when the vehicle has reached the next pitstop, has not reached this tracking, or has
    // no requested tracking. That exception rolls the transaction back.
    isP2PInitiationAllowedAtVnt(updateHandoverDto.getVntId(), FALSE);
    VehicleAssetHandover lastCompletedHandOver = getLastCompletedHandOver(
        updateHandoverDto.getVehicleNumber());
    if (lastCompletedHandOver != null) {
      updateHandoverDto.setFromUser(userService.getUserDto(lastCompletedHandOver.getToUserId()));
    } else {
      updateHandoverDto.setFromUser(userService.getUserDto(UserContext.current().getUserId()));
    }
    // After creation the new id is written back into the DTO, because updateHandOverBasic loads
    // the hand-over by that id.
    if (updateHandoverDto.getHandOverId() == null) {
      VehicleAssetHandover handOver = createHandOver(new CreateHandoverDto(updateHandoverDto),
          hubCode);
      updateHandoverDto.setHandOverId(handOver.getId());
    }
    return updateHandOverBasic(updateHandoverDto, hubCode);
  }

  /**
   * Gives the newest active COMPLETED hand-over of the vehicle, or null; its receiver is taken
   * throughout this class as the user now holding the vehicle.
   */
  @Override
  public VehicleAssetHandover getLastCompletedHandOver(String vehicleNumber) {
    return vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber, VehicleAssetHandoverStatus.COMPLETED);
  }

  /**
   * Closes the listed hand-overs by setting them COMPLETED and inactive in one batch save. Ids
   * that are missing or already inactive are skipped, and an empty match saves nothing. Once
   * inactive, a hand-over drops out of every IsActiveIsTrue query in this class, so it no longer
   * counts as the vehicle's latest hand-over.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public void updateHandOverStatusAndIsActive(List<Long> handoverIds) {
    List<VehicleAssetHandover> vehicleAssetHandovers = vehicleAssetHandoverRepo
        .findByIdInAndIsActiveIsTrue(handoverIds);
    if (!CollectionUtils.isEmpty(vehicleAssetHandovers)) {
      log.info("Marking handover as inactive for handoverIds {}", handoverIds);
      for (VehicleAssetHandover vehicleAssetHandover : vehicleAssetHandovers) {
        vehicleAssetHandover.setStatus(VehicleAssetHandoverStatus.COMPLETED);
        vehicleAssetHandover.setIsActive(false);
      }
      vehicleAssetHandoverRepo.saveAll(vehicleAssetHandovers);
    }
  }

  /**
   * Pilot-app create: the session pilot is always the receiver. The sender is set only when a
   * completed hand-over exists; otherwise it keeps whatever the request carried, and the validator
   * and role check in createHandOver judge it. A null hub code is passed on to the tyre-ticket
   * lookup.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, Exception.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandover createHandOverFromPilotApp(BaseHandoverDto baseHandoverDto)
      throws PrimeException, InvalidAccessTokenException {
    User sessionPilot = pilotAppSessionService.getSessionPilot();
    baseHandoverDto.setToUser(userService.getUserDto(sessionPilot.getId()));
    VehicleAssetHandover lastCompletedHandOver = getLastCompletedHandOver(
        baseHandoverDto.getVehicleNumber());
    if (lastCompletedHandOver != null) {
      baseHandoverDto.setFromUser(userService.getUserDto(lastCompletedHandOver.getToUserId()));
    }
    return createHandOver(new CreateHandoverDto(baseHandoverDto), null);
  }

  /**
   * Pilot-app update of an existing hand-over. Sender, receiver and vehicle number are overwritten
   * from the stored row, so only the id, VNT and items of the request are used.
   * updateHandOverBasic then decides the status itself.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, Exception.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandover updateHandOverFromPilotApp(UpdateHandoverDto updateHandoverDto)
      throws PrimeException {
    List<VehicleAssetHandover> handOvers = getHandOverByIdIn(
        Collections.singletonList(updateHandoverDto.getHandOverId()));
    VehicleAssetHandover handOver = CollectionUtils.isEmpty(handOvers) ? null : handOvers.get(0);
    if (handOver != null) {
      updateHandoverDto.setFromUser(userService.getUserDto(handOver.getFromUserId()));
      updateHandoverDto.setToUser(userService.getUserDto(handOver.getToUserId()));
      updateHandoverDto.setVehicleNumber(handOver.getVehicleNumber());
      return updateHandOverBasic(updateHandoverDto, null);
    } else {
      throw new PrimeException("Update Failed!! no handover found for id: "
          .concat(updateHandoverDto.getHandOverId().toString()));
    }
  }

  /**
   * Order matters: first the VNT position check, then the DTO validator, then role-based typing,
   * which the predecessor checks read. An active CONFLICT hand-over on the vehicle stops creation
   * outright. After a hand-over is saved, an open verify-tyre ticket for the vehicle and hub turns
   * into a BLOCKED VERIFY_TYRE_TICKET item on it.
   */
  private VehicleAssetHandover createHandOver(CreateHandoverDto createHandoverRequest,
      String hubCode)
      throws PrimeException {
    VehicleAssetHandover retVal = null;
    if (!isHandOverAllowedOnThisVehicleGivenVntId(createHandoverRequest.getVehicleNumber(),
        createHandoverRequest.getVntId())) {
      throw new PrimeException("No handover possible at your Pitstop!");
    }
    validatorServiceV2.validateCreateHandoverRequest(createHandoverRequest);
    User fromUser = userService.findById(createHandoverRequest.getFromUser().getId());
    User toUser = userService.findById(createHandoverRequest.getToUser().getId());
    VehicleAssetHandoverType handoverType = getVehicleAssetHandoverType(fromUser, toUser);
    createHandoverRequest.setAssetHandoverType(handoverType);

    // Any active CONFLICT hand-over on the vehicle, whatever its users or VNT, blocks a new one.
    VehicleAssetHandover latestConflictHandover = getLatestHandoverOnStatus(
        createHandoverRequest.getVehicleNumber(), VehicleAssetHandoverStatus.CONFLICT);
    if (latestConflictHandover != null) {
      throw new PrimeException("Please resolve conflict handover first!!");
    }
    VehicleAssetHandover latestHandOverOfVehicle = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            createHandoverRequest.getVehicleNumber());

    // The first check runs against the newest active hand-over of any status.
    // validateAndCreateHandOver returns null only from the default branch of
    // convertAndSaveUsingHandoverType; every other outcome is a saved hand-over or an exception.
    // So the later status-specific attempts run only in that case.
    retVal = validateAndCreateHandOver(latestHandOverOfVehicle, createHandoverRequest);
    if (null == retVal) {
      retVal = validateAndCreateHandOver(latestConflictHandover, createHandoverRequest);
    }
    if (null == retVal) {
      VehicleAssetHandover latestCompletedHandover = getLatestHandoverOnStatus(
          createHandoverRequest.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);
      retVal = validateAndCreateHandOver(latestCompletedHandover, createHandoverRequest);
    }
    if (null == retVal) {
      VehicleAssetHandover latestInitiatedHandover = getLatestHandoverOnStatus(
          createHandoverRequest.getVehicleNumber(), VehicleAssetHandoverStatus.INITIATED);
      retVal = validateAndCreateHandOver(latestInitiatedHandover, createHandoverRequest);
    }

    // The hand-over is already saved here. A non-null ticket id means an open verify-tyre ticket
    // exists, and it becomes a new BLOCKED item unless one for that name already exists.
    Long verifyTyreTicketId = getVerifyTyreTicketId(retVal, hubCode);
    createOrUpdateHandoverBlockedItem(verifyTyreTicketId, retVal,
        HandoverBlockedItemName.VERIFY_TYRE_TICKET, (verifyTyreTicketId != null));
    return retVal;
  }

  /**
   * Same query as getLastCompletedHandOver, with the status as a parameter: the newest active
   * hand-over of the vehicle in that status, or null.
   */
  private VehicleAssetHandover getLatestHandoverOnStatus(String vehicleNumber,
      VehicleAssetHandoverStatus handoverStatus) {
    return vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber,
            handoverStatus);
  }

  /**
   * Saves the request if it may follow the given earlier hand-over, else throws. With no
   * predecessor only a PSE_PILOT hand-over may start the chain. A CONFLICT predecessor always
   * refuses. An INITIATED predecessor refuses an identical sender/receiver pair or the same VNT
   * for the same vehicle, and otherwise lets a parallel initiated hand-over through. A COMPLETED
   * predecessor is checked by its type, and any other status throws.
   */
  private VehicleAssetHandover validateAndCreateHandOver(
      VehicleAssetHandover lastHandOverOnVehicle,
      CreateHandoverDto createHandoverRequest)
      throws PrimeException {
    if (null == lastHandOverOnVehicle) {
      if (!createHandoverRequest.getAssetHandoverType()
          .equals(VehicleAssetHandoverType.PSE_PILOT)) {
        throw new PrimeException("Only PSE can take action on this");
      }
      return convertAndSave(createHandoverRequest);
    }
    switch (lastHandOverOnVehicle.getStatus()) {
      case CONFLICT:
        throw new PrimeException("Please resolve conflict handover first");
      case INITIATED:
        if (lastHandOverOnVehicle.getToUserId().equals(createHandoverRequest.getToUser().getId())
            && lastHandOverOnVehicle.getFromUserId()
            .equals(createHandoverRequest.getFromUser().getId())) {
          throw new PrimeException(
              "Duplicate From and To User. Another handover for this vehicle is in Progress...!");
        }
        // The relation may be absent, in which case only the sender/receiver duplicate check above
        // applies.
        VntHandoverRelation lastRelation = vntHandoverRelationService
            .getVntHandoverRelationByHandoverId(lastHandOverOnVehicle.getId());
        if (lastRelation != null && lastRelation.getVehicleNodeTrackingId()
            .equals(createHandoverRequest.getVntId()) &&
            lastHandOverOnVehicle.getVehicleNumber()
                .equals(createHandoverRequest.getVehicleNumber())) {
          throw new PrimeException(
              "Another handover for this vehicle is in Progress on this Vnt and Vehicle Number...!");
        }
        return convertAndSave(createHandoverRequest);
      // For example, if the last completed hand-over is PILOT_PILOT from pilot A to pilot B, a new
      // PILOT_PILOT or PILOT_PSE request from B passes, while one from A or a PSE_PILOT request
      // throws.
      case COMPLETED:
        return convertAndSaveUsingHandoverType(lastHandOverOnVehicle, createHandoverRequest);
      default:
        throw new PrimeException("Unable to validate handover");
    }
  }

  /**
   * Continuity rules after a completed hand-over. After PSE_PILOT or PILOT_PILOT the vehicle is
   * with a pilot, so the new request must not be PSE_PILOT and must be sent by that pilot. After
   * PILOT_PSE, of the three types getVehicleAssetHandoverType produces only PSE_PILOT passes, and
   * no sender match is checked.
   */
  private VehicleAssetHandover convertAndSaveUsingHandoverType(
      VehicleAssetHandover lastHandOverOnVehicle,
      CreateHandoverDto createHandoverRequest) {
    switch (lastHandOverOnVehicle.getHandoverType()) {
      case PSE_PILOT:
      case PILOT_PILOT:
        if (createHandoverRequest.getAssetHandoverType()
            .equals(VehicleAssetHandoverType.PSE_PILOT)) {
          throw new PrimeException("HandOver request invalid !");
        }
        if (!lastHandOverOnVehicle.getToUserId()
            .equals(createHandoverRequest.getFromUser().getId())) {
          throw new PrimeException(
              "To user of last handover and from user of current handover must be same");
        }
        return convertAndSave(createHandoverRequest);
      case PILOT_PSE:
        if (!(createHandoverRequest.getAssetHandoverType()
            .equals(VehicleAssetHandoverType.PILOT_PILOT) || createHandoverRequest
            .getAssetHandoverType()
            .equals(VehicleAssetHandoverType.PILOT_PSE))) {
          return convertAndSave(createHandoverRequest);
        }
        throw new PrimeException("Handover request invalid");
      // A null here makes createHandOver try the next predecessor candidate.
      default:
        return null;
    }
  }

  /**
   * Subscriber path, not transactional itself. It fills the vehicle number and sender from the
   * stored active hand-over, then sets the target status: COMPLETED, or CONFLICT when the
   * blocked-item service returns any VERIFY_TYRE_TICKET item for it. The locked, transactional
   * update runs through the Spring proxy. Completion events are sent only after that call returns,
   * so they follow the committed change. If the hand-over is missing, updateHandOver throws on the
   * null row.
   */
  @Override
  public VehicleAssetHandover updateHandOverFromSubscriberAux(UpdateHandoverDto updateHandoverDto)
      throws PrimeException {
    log.info("update handover from subscriber {}", updateHandoverDto);
    // The vehicle number must be set before the proxied call, because its lock key is read from
    // this DTO.
    VehicleAssetHandover vehicleAssetHandover = vehicleAssetHandoverRepo
        .findByIdAndIsActiveIsTrue(updateHandoverDto.getHandOverId());
    updateHandoverDto
        .setVehicleNumber(vehicleAssetHandover != null ? vehicleAssetHandover.getVehicleNumber()
            : null);
    updateHandoverDto.setFromUser(vehicleAssetHandover != null ? userService
        .getUserDto(vehicleAssetHandover.getFromUserId()) : null);
    updateHandoverDto.setAssetHandoverStatus(getHandoverCompletedIfEligible(
        updateHandoverDto.getHandOverId(),
        Collections.singletonList(HandoverBlockedItemName.VERIFY_TYRE_TICKET)));
    VehicleAssetHandover vehicleAssetHandoverUpdated = getSpringProxy()
        .updateHandOverFromSubscriber(updateHandoverDto, vehicleAssetHandover);
    sendEventsOnHandoverCompletion(vehicleAssetHandoverUpdated);
    return vehicleAssetHandoverUpdated;
  }

  /**
   * Only a COMPLETED result notifies the pilots and queues the asynchronous closure event;
   * CONFLICT results send nothing from here.
   */
  private void sendEventsOnHandoverCompletion(VehicleAssetHandover vehicleAssetHandoverUpdated) {
    if (VehicleAssetHandoverStatus.COMPLETED.equals(vehicleAssetHandoverUpdated.getStatus())) {
      sendHandoverPilotNotification(vehicleAssetHandoverUpdated);
      publishHandoverClosureEventAux(vehicleAssetHandoverUpdated);
    }
  }

  /**
   * Any item the service returns for the given names keeps the hand-over in CONFLICT; an empty or
   * null list gives COMPLETED.
   */
  private VehicleAssetHandoverStatus getHandoverCompletedIfEligible(Long handoverId,
      List<HandoverBlockedItemName> blockedItemNameList) {
    List<HandoverBlockedItem> blockedItemList = handoverBlockedItemService
        .findByHandoverIdAndBlockedItemsForHandoverTypes(handoverId, blockedItemNameList);
    if (!CollectionUtils.isEmpty(blockedItemList)) {
      return VehicleAssetHandoverStatus.CONFLICT;
    }
    return VehicleAssetHandoverStatus.COMPLETED;
  }

  /**
   * Locked per vehicle number and run in its own transaction when called through getSpringProxy.
   * After the status change, BLOCKED VERIFY_TOOLS and MISSED_ASSET items are resolved. The null
   * ticket id with a closed flag can only resolve existing items and never creates one. This
   * resolving happens even when the target status is CONFLICT.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, Exception.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandover updateHandOverFromSubscriber(UpdateHandoverDto updateHandoverDto,
      VehicleAssetHandover vehicleAssetHandover)
      throws PrimeException {
    vehicleAssetHandover = updateHandOver(updateHandoverDto, vehicleAssetHandover);
    createOrUpdateHandoverBlockedItem(null, vehicleAssetHandover,
        HandoverBlockedItemName.VERIFY_TOOLS, false);
    createOrUpdateHandoverBlockedItem(null, vehicleAssetHandover,
        HandoverBlockedItemName.MISSED_ASSET, false);
    return vehicleAssetHandover;
  }

  /**
   * Shared update for the panel and pilot app. It checks that the VNT still carries the vehicle,
   * loads the active, not yet completed hand-over, and sends it to the asset tracking API. The
   * ticket list that comes back becomes the metadata, and the disputed items are carried forward.
   * The status is COMPLETED only when the asset result is not CONFLICT and no verify-tyre ticket
   * is open; otherwise it is CONFLICT. Blocked items are then created or resolved to match.
   */
  private VehicleAssetHandover updateHandOverBasic(UpdateHandoverDto updateHandoverDto,
      String hubCode) throws PrimeException {
    validatorServiceV2.validateUpdateHandOverDto(updateHandoverDto);
    String vehicleNumber = updateHandoverDto.getVehicleNumber();
    // Stops the update when the tracking now reports a different vehicle, or none, so a hand-over
    // is never closed against a VNT reassigned to another vehicle.
    if (hasVehicleChangedOnVntId(updateHandoverDto.getVntId(), vehicleNumber)) {
      log.info("vnt to vehicle Number map has changed!! vntId: {}, vehicleNumber: {}",
          updateHandoverDto.getVntId(), vehicleNumber);
      throw new PrimeException("VntId to VehicleNumber Mapping has Changed... ");
    }
    VehicleAssetHandover vehicleAssetHandOver = vehicleAssetHandoverRepo
        .findByIdAndIsActiveIsTrue(updateHandoverDto.getHandOverId());
    // A COMPLETED hand-over can't be updated again, and a missing one ends in the same exception
    // as a wrong id.
    if (null != vehicleAssetHandOver && vehicleAssetHandOver.getId()
        .equals(updateHandoverDto.getHandOverId())
        && !vehicleAssetHandOver.getStatus().equals(VehicleAssetHandoverStatus.COMPLETED)) {

      VehicleAssetDto vehicleAssetDto = getStatusFromAsset(updateHandoverDto.getVntId(),
          vehicleAssetHandOver, vehicleNumber, updateHandoverDto.getItems());
      log.info("vehicleAssetDto received from asset {}", vehicleAssetDto);
      updateHandoverDto.setHandOverMetadata(
          getHandoverMetaDataInstance(vehicleAssetDto.getTicketInfoList()));
      updateHandoverDto.setDisputedItemList(vehicleAssetDto.getDisputedItemList());

      Long verifyTyreTicketId = getVerifyTyreTicketId(vehicleAssetHandOver, hubCode);
      if (!VehicleAssetHandoverStatus.CONFLICT.equals(vehicleAssetDto.getHandoverStatus())
          && verifyTyreTicketId == null) {
        log.info("No open ticket is present for vehicle number {}", vehicleNumber);
        updateHandoverDto.setAssetHandoverStatus(VehicleAssetHandoverStatus.COMPLETED);
      } else {
        log.info("Open ticket is present for vehicle number {}", vehicleNumber);
        updateHandoverDto.setAssetHandoverStatus(VehicleAssetHandoverStatus.CONFLICT);
      }
      VehicleAssetHandover vehicleAssetHandoverUpdated = updateHandOver(updateHandoverDto,
          vehicleAssetHandOver);

      // Only the first ticket returned by the asset service is tied to the VERIFY_TOOLS blocked
      // item. For example, if the asset result is CONFLICT with tickets [42, 43], a BLOCKED item
      // for ticket 42 is created; if it is not CONFLICT, an existing BLOCKED item is resolved
      // instead.
      TicketInfo ticketInfo = CollectionUtils.isEmpty(vehicleAssetDto.getTicketInfoList()) ?
          null : vehicleAssetDto.getTicketInfoList().get(0);
      createOrUpdateHandoverBlockedItem(
          (ticketInfo != null ? ticketInfo.getTicketId() : null),
          vehicleAssetHandoverUpdated, HandoverBlockedItemName.VERIFY_TOOLS,
          VehicleAssetHandoverStatus.CONFLICT.equals(vehicleAssetDto.getHandoverStatus()));
      // Uses the tyre ticket id fetched before the status update, so the blocked item agrees with
      // the status chosen above.
      createOrUpdateHandoverBlockedItem(verifyTyreTicketId, vehicleAssetHandoverUpdated,
          HandoverBlockedItemName.VERIFY_TYRE_TICKET, (verifyTyreTicketId != null));
      return vehicleAssetHandoverUpdated;
    } else {
      throw new PrimeException("No handover found on given Id");
    }
  }

  /**
   * Keeps at most one blocked item per hand-over and item name. An existing BLOCKED item with a
   * closed ticket becomes RESOLVED. An existing item that is RESOLVED, or BLOCKED with the ticket
   * still open, is left as is, so a resolved item is never reopened. With no existing item, a new
   * BLOCKED one is saved only when a ticket id is given and the ticket is open; a null hand-over
   * or name does nothing.
   */
  private void createOrUpdateHandoverBlockedItem(Long ticketId,
      VehicleAssetHandover vehicleAssetHandover,
      HandoverBlockedItemName blockedItemName, Boolean isTicketOpen) {
    if (blockedItemName != null && vehicleAssetHandover != null) {
      HandoverBlockedItem existingHandoverBlockedItem = handoverBlockedItemService
          .findByHandoverIdAndBlockedItemName(vehicleAssetHandover.getId(), blockedItemName);
      if (existingHandoverBlockedItem != null) {
        if (HandoverBlockedItemStatus.BLOCKED.equals(existingHandoverBlockedItem.getStatus()) &&
            !isTicketOpen) {
          existingHandoverBlockedItem.setStatus(HandoverBlockedItemStatus.RESOLVED);
          log.info("Marking blocked handover item {} with handover id {} as resolved now",
              existingHandoverBlockedItem.getItem(),
              existingHandoverBlockedItem.getVehicleAssetHandoverId());
          handoverBlockedItemService.save(existingHandoverBlockedItem);
        }
      } else if (ticketId != null && isTicketOpen) {
        HandoverBlockedItem handoverBlockedItem = getHandoverBlockedItem(
            vehicleAssetHandover.getVehicleNumber(), vehicleAssetHandover.getId(), ticketId,
            blockedItemName);
        handoverBlockedItemService.save(handoverBlockedItem);
      }
    }
  }

  /**
   * Applies a status change to a stored hand-over. Only INITIATED or CONFLICT rows may move, and
   * only to CONFLICT or COMPLETED; any other current status leaves the allowed set empty, so the
   * update throws. A different CONFLICT hand-over on the vehicle blocks the change. The new sender
   * must be the receiver of the vehicle's newest completed hand-over, when one exists.
   */
  private VehicleAssetHandover updateHandOver(UpdateHandoverDto newHandOverObject,
      VehicleAssetHandover oldHandOverObject)
      throws PrimeException {
    if (oldHandOverObject == null) {
      throw new PrimeException("old handover object is null!! Cannot update!");
    }
    Set<VehicleAssetHandoverStatus> allowedStates = new HashSet<>();
    switch (oldHandOverObject.getStatus()) {
      case CONFLICT:
      case INITIATED:
        allowedStates.addAll(asList(VehicleAssetHandoverStatus.CONFLICT,
            VehicleAssetHandoverStatus.COMPLETED));
        break;
      default:
        break;
    }
    if (!allowedStates.contains(newHandOverObject.getAssetHandoverStatus())) {
      throw new PrimeException("unacceptable state for updating handover status!!");
    }
    VehicleAssetHandover conflictHandover = getLatestHandoverOnStatus(
        newHandOverObject.getVehicleNumber(), VehicleAssetHandoverStatus.CONFLICT);
    if (conflictHandover != null && !conflictHandover.getId().equals(oldHandOverObject.getId())) {
      throw new PrimeException("Please resolve pending conflicted handover!!");
    }
    VehicleAssetHandover latestCompletedHandover = getLatestHandoverOnStatus(
        newHandOverObject.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);
    if (latestCompletedHandover != null) {
      if (!latestCompletedHandover.getToUserId().equals(newHandOverObject.getFromUser().getId())) {
        throw new PrimeException("previous user unavailable on this handover");
      }
    }
    // Items and metadata are written unless both the old and new status are CONFLICT. So INITIATED
    // to CONFLICT and CONFLICT to COMPLETED store them, while a repeated CONFLICT update leaves
    // the first stored set untouched.
    if (!CollectionUtils.isEmpty(newHandOverObject.getItems())
        && (!VehicleAssetHandoverStatus.CONFLICT.equals(oldHandOverObject.getStatus())
        || !VehicleAssetHandoverStatus.CONFLICT
        .equals(newHandOverObject.getAssetHandoverStatus()))) {
      handOverItemServiceV2.createAndSaveItemsList(newHandOverObject.getHandOverId(),
          newHandOverObject.getItems(), newHandOverObject.getDisputedItemList());
    }
    // A metadata serialization failure is only logged, and the status change below is still saved.
    try {
      if (newHandOverObject.getHandOverMetadata() != null && (
          !VehicleAssetHandoverStatus.CONFLICT.equals(oldHandOverObject.getStatus())
              || !VehicleAssetHandoverStatus.CONFLICT
              .equals(newHandOverObject.getAssetHandoverStatus()))) {
        oldHandOverObject
            .setMetaData(objectMapper.writeValueAsString(newHandOverObject.getHandOverMetadata()));
      }
    } catch (IOException e) {
      log.info("Undefined ticket information: {}", e);
    }
    oldHandOverObject.setStatus(newHandOverObject.getAssetHandoverStatus());
    return save(oldHandOverObject);
  }

  /**
   * A null result is read by callers as no open verify-tyre ticket. The hub code may be null, as
   * it is on the pilot-app and subscriber paths.
   */
  private Long getVerifyTyreTicketId(VehicleAssetHandover vehicleAssetHandOver, String hubCode) {
    log.info("Fetching via api verify tyre ticket status for {} and for hub code {}",
        vehicleAssetHandOver, hubCode);
    Long verifyTyreTicketId = ticketingService
        .getVerifyTyreTicketId(vehicleAssetHandOver.getVehicleNumber(), hubCode);
    log.info("Verify Tyre Ticket id for vehicle {} is {} !!",
        vehicleAssetHandOver.getVehicleNumber(), verifyTyreTicketId);
    return verifyTyreTicketId;
  }

  /**
   * Builds the asset-side request for this hand-over: vehicle, hand-over id, both users, the
   * marked items, the current node and the node at the end of the tracking range up to the next
   * pitstop. Both node DTOs get their display names filled in before sending. A null tracking
   * response or a null asset result throws, which fails the surrounding update.
   */
  private VehicleAssetDto getStatusFromAsset(Long vntId,
      VehicleAssetHandover vehicleAssetHandover, String vehicleNumber,
      Map<String, String> items) throws PrimeException {
    NextVehicleNodeTrackingsResponse nodeTrackingsResponse = vehicleTrackingTriggerService
        .getNextVehicleTrackingsTillNextPitstopInOrder(vntId);
    if (null == nodeTrackingsResponse) {
      throw new PrimeException("Next vehicle tracking trip relation getting null");
    }
    VehicleAssetRequestDto vehicleAssetRequestDto = VehicleAssetRequestDto.builder()
        .vehicleNumber(vehicleNumber)
        .handoverId(vehicleAssetHandover.getId())
        .fromUser(userService.getUserDto(vehicleAssetHandover.getFromUserId()))
        .toUser(userService.getUserDto(vehicleAssetHandover.getToUserId()))
        .items(items)
        .build();
    if (null != nodeTrackingsResponse.getRequestTracking()
        && null != nodeTrackingsResponse.getRequestTracking().getNode()) {
      NodeDto node = nodeTrackingsResponse.getRequestTracking().getNode();
      node.setDisplayName(primeNodeService.getDisplayStringFromTypeAndId(node.getNodeType(),
          node.getNodeId()));
      vehicleAssetRequestDto.setCurrentNode(node);
    }
    // The last entry of the next trackings is used as the next node; it is skipped when the list
    // is empty or its node is null.
    if (!CollectionUtils.isEmpty(nodeTrackingsResponse.getNextTrackings()) &&
        null != nodeTrackingsResponse.getNextTrackings()
            .get(nodeTrackingsResponse.getNextTrackings().size() - 1).getNode()) {
      NodeDto node = nodeTrackingsResponse.getNextTrackings()
          .get(nodeTrackingsResponse.getNextTrackings().size() - 1).getNode();
      node.setDisplayName(primeNodeService.getDisplayStringFromTypeAndId(node.getNodeType(),
          node.getNodeId()));
      vehicleAssetRequestDto.setNextNode(node);
    }
    VehicleAssetDto vehicleAssetDto = pilotAssetTrackingApiService
        .updateHandoverOnAssetErp(vehicleAssetRequestDto);
    if (null == vehicleAssetDto) {
      throw new PrimeException("Getting exception during handover update on asset-erp");
    }
    return vehicleAssetDto;
  }

  /**
   * Types the pair by role, where PSE stands for any non-pilot role. Non-pilot to pilot gives
   * PSE_PILOT, pilot to non-pilot gives PILOT_PSE, and pilot to pilot gives PILOT_PILOT. Two
   * non-pilots can't hand over and throw.
   */
  private VehicleAssetHandoverType getVehicleAssetHandoverType(User fromUser,
      User toUser)
      throws PrimeException {
    VehicleAssetHandoverType handoverType = null;
    if (!fromUser.getRole().equals(UserRole.PILOT.getValue()) && toUser.getRole()
        .equals(UserRole.PILOT.getValue())) {
      handoverType = VehicleAssetHandoverType.PSE_PILOT;
    } else if (fromUser.getRole().equals(UserRole.PILOT.getValue()) && !toUser.getRole()
        .equals(UserRole.PILOT.getValue())) {
      handoverType = VehicleAssetHandoverType.PILOT_PSE;
    } else if (fromUser.getRole().equals(UserRole.PILOT.getValue()) && toUser.getRole()
        .equals(UserRole.PILOT.getValue())) {
      handoverType = VehicleAssetHandoverType.PILOT_PILOT;
    } else {
      throw new PrimeException("HandOver type cannot be determined!!");
    }
    return handoverType;
  }

  /**
   * Picks what the panel shows for a VNT: an existing hand-over, a new one to start, or null. The
   * order of checks is conflict first, then the pilot view when an outgoing pilot or a holder
   * exists, then the PSE view, then completed views. Hand-overs linked to the VNT are consulted
   * before the vehicle-wide newest ones. The P2P flag is checked only when a vehicle number is
   * given.
   */
  @Override
  public PrimePanelHandOverDto getHandOverDetailsByVntId(Long vntId, String vehicleNumber)
      throws PrimeException {
    String marker = "HANDOVER:[Prime panel view]";
    if (null != vehicleNumber && !isHandoverEnabled(vehicleNumber)) {
      throw new PrimeException("P2P is disabled");
    }
    log.info(marker + "Request for {} {}", vntId, vehicleNumber);

    // Lists are newest first within each status, so every get(0) below picks the latest hand-over
    // of that status on this VNT.
    Map<VehicleAssetHandoverStatus, List<VehicleAssetHandover>> handoverStatusListMap = getVehicleAssetHandoverStatusListMap(
        vntId);

    VehicleAssetHandover conflictHandOverOnThisVehicle = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber,
            VehicleAssetHandoverStatus.CONFLICT);
    log.info(marker + "Conflict handovers on {} {}", vehicleNumber,
        conflictHandOverOnThisVehicle);
    VehicleAssetHandover conflicthandOver = null;
    // A CONFLICT hand-over on this VNT wins over one elsewhere on the vehicle, and either
    // short-cuts every other view.
    if (handoverStatusListMap.keySet().contains(VehicleAssetHandoverStatus.CONFLICT)) {
      conflicthandOver = handoverStatusListMap.get(VehicleAssetHandoverStatus.CONFLICT).get(0);
    } else if (conflictHandOverOnThisVehicle != null) {
      conflicthandOver = conflictHandOverOnThisVehicle;
    }
    if (conflicthandOver != null) {
      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null,
          conflicthandOver);
    }

    NextVehicleNodeTrackingsResponse nextVehicleNodeTrackingsResponse = vehicleTrackingTriggerService
        .getNextVehicleTrackingsTillNextPitstopInOrder(vntId);
    if (null == nextVehicleNodeTrackingsResponse) {
      throw new PrimeException("Next nextVehicleNodeTrackingsResponse getting null !");
    }
    VehicleNodeTrackingDto currentVnt = nextVehicleNodeTrackingsResponse.getRequestTracking();
    VehicleNodeTrackingDto nextAvailableTracking = nextVehicleNodeTrackingsResponse
        .getLastTracking();
    log.info(
        marker + " current pitstop's vntId : {},  nextAvailableTracking vntId : {}",
        currentVnt.getId(), nextAvailableTracking != null ? nextAvailableTracking.getId() : null);
    // The session user stands in as the PSE sender when a brand-new hand-over is proposed.
    Long sessionUserId = UserContext.current().getUserId();
    VehicleAssetHandover lastCompletedHandOverOnVehicle = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber,
            VehicleAssetHandoverStatus.COMPLETED);
    log.info(marker + "Last completed handovers on {} {}", vehicleNumber,
        lastCompletedHandOverOnVehicle);

    InOutDrivingActivityDto inOutDrivingActivity = activityService
        .getInOutDrivingActivity(vntId);
    PilotActivity outgoingActivity = inOutDrivingActivity.getOutgoingDrivingActivity();
    PilotActivity incomingActivity = inOutDrivingActivity.getIncomingDrivingActivity();

    // The vehicle is treated as standing at this VNT when the tracking has an actual in-time and
    // the last tracking up to the next pitstop has none, or does not exist. Both the pilot and the
    // PSE views need this.
    if (currentVnt.getActualInTimestamp() != null && (nextAvailableTracking == null
        || nextAvailableTracking.getActualInTimestamp() == null)) {
      // With no outgoing pilot, the holder may already have initiated a hand-over; a null result
      // falls through to the PSE and completed views below.
      if (outgoingActivity == null && lastCompletedHandOverOnVehicle != null) {
        PrimePanelHandOverDto retVal = getPrimePanelHandOverDtoForPilotView(vntId, vehicleNumber,
            incomingActivity, lastCompletedHandOverOnVehicle, handoverStatusListMap);
        if (retVal != null) {
          return retVal;
        }
      } else if (outgoingActivity != null) {
        Long outGoingPilotId = outgoingActivity.getPilotId();
        log.info(marker + " ?_PILOT view where outgoing pilotId {}", outgoingActivity);
        // The vehicle is still with someone other than the outgoing pilot, judged first by this
        // VNT's newest completed hand-over and then by the vehicle-wide one, so that holder must
        // hand it to the outgoing pilot.
        if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED)
            && !handoverStatusListMap.get(VehicleAssetHandoverStatus.COMPLETED)
            .get(0).getToUserId().equals(outGoingPilotId)) {
          VehicleAssetHandover lastHandOver = handoverStatusListMap
              .get(VehicleAssetHandoverStatus.COMPLETED).get(0);
          log.info(marker + " outgoing pilot does not have recent completed handover {}",
              lastHandOver);
          return getPrimePanelHandOverDtoForPilotView(vntId, vehicleNumber, handoverStatusListMap,
              outgoingActivity, incomingActivity, lastHandOver);
        } else if (lastCompletedHandOverOnVehicle != null
            && !lastCompletedHandOverOnVehicle.getToUserId()
            .equals(outGoingPilotId)) {
          log.info(marker + " outgoing pilot does not have last completed handover on vehicle {}",
              lastCompletedHandOverOnVehicle);
          return getPrimePanelHandOverDtoForPilotView(vntId, vehicleNumber, handoverStatusListMap,
              outgoingActivity, incomingActivity, lastCompletedHandOverOnVehicle);
        } else if (CollectionUtils.isEmpty(handoverStatusListMap)
            && lastCompletedHandOverOnVehicle == null) {
          // No hand-over has ever touched this VNT or vehicle, so a first PSE_PILOT hand-over is
          // proposed from the session user to the outgoing pilot, once the incoming activity has
          // left PLANNED.
          log.info(marker + "base case : Congrats!!  "
              + "Now you are the part of handover table now");
          if (hasActivityStarted(incomingActivity)) {
            return getPrimePanelHandOverDtoV2ForNewHandover(vntId, vehicleNumber,
                outgoingActivity.getId(), outGoingPilotId, sessionUserId);
          } else {
            throw new PrimeException("Please Start/ End trip of incoming pilot before doing "
                + "handover");
          }
        }
      }
    }

    // With no outgoing pilot, a vehicle held by a pilot must go back to a non-pilot, so the
    // session user is offered as receiver. If the outgoing pilot already holds the vehicle, the
    // pilot block above falls through and this block is skipped, leading to the completed view.
    if (currentVnt.getActualInTimestamp() != null && (nextAvailableTracking == null
        || nextAvailableTracking.getActualInTimestamp() == null) && outgoingActivity == null) {
      log.info(marker + " ?_PSE view where session UserId {}", sessionUserId);
      if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED)
          && userService.getUserRole(
          handoverStatusListMap.get(VehicleAssetHandoverStatus.COMPLETED)
              .get(0)
              .getToUserId()).equals(UserRole.PILOT)) {
        VehicleAssetHandover completedHandover = handoverStatusListMap
            .get(VehicleAssetHandoverStatus.COMPLETED).get(0);
        log.info(marker + " ?_PSE does not have recent completed handover {}",
            completedHandover);
        return getPrimePanelHandOverDtoForPSEView(vntId, vehicleNumber, handoverStatusListMap,
            sessionUserId, incomingActivity, completedHandover);
      } else if (lastCompletedHandOverOnVehicle != null
          && (userService.getUserRole(lastCompletedHandOverOnVehicle.getToUserId())
          .equals(UserRole.PILOT))) {
        log.info(marker + " ?_PSE does not have last completed handover {}",
            lastCompletedHandOverOnVehicle);
        return getPrimePanelHandOverDtoForPSEView(vntId, vehicleNumber, handoverStatusListMap,
            sessionUserId, incomingActivity, lastCompletedHandOverOnVehicle);
      }
    }
    log.info(marker + " Completed_View");
    // Completed views: a VNT hand-over that ended with a non-pilot when no one drives out, or one,
    // from this VNT or vehicle-wide, that ended with the outgoing pilot. Any other state returns
    // null, meaning no hand-over belongs here.
    if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED)
        && (!userService.getUserRole(
        handoverStatusListMap.get(VehicleAssetHandoverStatus.COMPLETED)
            .get(0)
            .getToUserId()).equals(UserRole.PILOT)) && outgoingActivity == null) {
      VehicleAssetHandover handOver = handoverStatusListMap
          .get(VehicleAssetHandoverStatus.COMPLETED).get(0);
      log.info(marker + " handover complete view, outgoing pilot absent {}", handOver);
      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null, handOver);
    } else if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED)
        && outgoingActivity != null &&
        (handoverStatusListMap.get(VehicleAssetHandoverStatus.COMPLETED)
            .get(0).getToUserId().equals(outgoingActivity.getPilotId()))) {
      VehicleAssetHandover handOver = handoverStatusListMap
          .get(VehicleAssetHandoverStatus.COMPLETED).get(0);
      log.info(" handover complete view on the vnt {}, outgoing pilot present {}", vntId, handOver);
      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber,
          outgoingActivity.getId(),
          handOver);
    } else if (lastCompletedHandOverOnVehicle != null
        && outgoingActivity != null
        && (lastCompletedHandOverOnVehicle.getToUserId()
        .equals(outgoingActivity.getPilotId()))) {
      log.info(marker + " handover complete view, outgoing pilot present {}",
          lastCompletedHandOverOnVehicle);
      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber,
          outgoingActivity.getId(),
          lastCompletedHandOverOnVehicle);
    } else {
      log.info("No handover is supposed to happen here. vnt {}", vntId);
      return null;
    }
  }

  /**
   * Pilot view without an outgoing pilot: shows an initiated hand-over sent by the holder to any
   * receiver, or null when none exists. It throws while the incoming activity is still PLANNED; a
   * null incoming activity counts as started.
   */
  private PrimePanelHandOverDto getPrimePanelHandOverDtoForPilotView(Long vntId,
      String vehicleNumber, PilotActivity incomingActivity,
      VehicleAssetHandover lastHandover,
      Map<VehicleAssetHandoverStatus, List<VehicleAssetHandover>> handoverStatusListMap)
      throws PrimeException {
    if (hasActivityStarted(incomingActivity)) {
      Optional<VehicleAssetHandover> initiatedHandover = getExistingInitiatedHandover(
          handoverStatusListMap, lastHandover, null);
      if (initiatedHandover.isPresent()) {
        log.info(" outgoing pilot does not have last initiated handover of vehicle {}",
            initiatedHandover.get());
        return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null,
            initiatedHandover.get());
      } else {
        log.info("initiatedHandover not found!! vnt {}", vntId);
        return null;
      }
    } else {
      throw new PrimeException("Please Start/ End trip of incoming pilot before doing handover");
    }
  }

  /**
   * PSE view: reuses an initiated hand-over from the pilot holding the vehicle to a non-pilot.
   * Otherwise it proposes a new one from that pilot to the session user. The argument order of
   * getPrimePanelHandOverDtoV2ForNewHandover is receiver then sender.
   */
  private PrimePanelHandOverDto getPrimePanelHandOverDtoForPSEView(Long vntId,
      String vehicleNumber,
      Map<VehicleAssetHandoverStatus, List<VehicleAssetHandover>> handoverStatusListMap,
      Long sessionUserId, PilotActivity incomingActivity,
      VehicleAssetHandover completedHandover) throws PrimeException {
    if (hasActivityStarted(incomingActivity)) {
      if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.INITIATED)) {
        List<VehicleAssetHandover> initiatedHandovers = handoverStatusListMap
            .get(VehicleAssetHandoverStatus.INITIATED);
        Optional<VehicleAssetHandover> initiatedHandover = initiatedHandovers.stream()
            .filter(x -> completedHandover.getToUserId().equals(x.getFromUserId()) &&
                !UserRole.PILOT.equals(userService.getUserRole((x.getToUserId())))).findFirst();
        if (initiatedHandover.isPresent()) {
          log.info(" ?_PSE initiated entry is exist {}", initiatedHandover.get());
          return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null,
              initiatedHandover.get());
        }
      }
      return getPrimePanelHandOverDtoV2ForNewHandover(vntId, vehicleNumber, null,
          sessionUserId, completedHandover.getToUserId());
    } else {
      throw new PrimeException("Please Start/ End trip of incoming pilot before doing handover");
    }
  }

  /**
   * Pilot view with an outgoing pilot: reuses an initiated hand-over from the holder to that
   * pilot, or else proposes a new one from the holder to that pilot carrying the outgoing activity
   * id.
   */
  private PrimePanelHandOverDto getPrimePanelHandOverDtoForPilotView(Long vntId,
      String vehicleNumber,
      Map<VehicleAssetHandoverStatus, List<VehicleAssetHandover>> handoverStatusListMap,
      PilotActivity outGoingActivity, PilotActivity incomingActivity,
      VehicleAssetHandover lastHandOver) throws PrimeException {
    if (hasActivityStarted(incomingActivity)) {
      Optional<VehicleAssetHandover> initiatedHandover = getExistingInitiatedHandover(
          handoverStatusListMap, lastHandOver, outGoingActivity.getPilotId());
      if (initiatedHandover != null && initiatedHandover.isPresent()) {
        log.info(" outgoing pilot does not have last initiated handover of vehicle {}",
            initiatedHandover.get());
        return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber,
            outGoingActivity.getId(),
            initiatedHandover.get());
      } else {
        return getPrimePanelHandOverDtoV2ForNewHandover(vntId, vehicleNumber,
            outGoingActivity.getId(),
            outGoingActivity.getPilotId(), lastHandOver.getToUserId());
      }
    } else {
      throw new PrimeException("Please Start/ End trip of incoming pilot before doing handover");
    }
  }

  /**
   * Returns the newest INITIATED handover on this VNT whose sender is the receiver of
   * lastHandOver and, when an outgoing pilot id is given, whose receiver is that pilot, or empty
   * if there is none.
   */
  private Optional<VehicleAssetHandover> getExistingInitiatedHandover(
      Map<VehicleAssetHandoverStatus, List<VehicleAssetHandover>> handoverStatusListMap,
      VehicleAssetHandover lastHandOver, Long outGoingPilotId) {
    if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.INITIATED)) {
      List<VehicleAssetHandover> initiatedHandovers = handoverStatusListMap
          .get(VehicleAssetHandoverStatus.INITIATED);
      return initiatedHandovers.stream()
          .filter(x -> x.getFromUserId().equals(lastHandOver.getToUserId())
              && (outGoingPilotId == null || outGoingPilotId.equals(x.getToUserId())))
          .findFirst();
    }
    return Optional.empty();
  }

  /**
   * Collects the active hand-overs related to the VNT, sorts them newest first and groups them by
   * status. A VNT with no relations gives an empty map, which the base case of
   * getHandOverDetailsByVntId checks for.
   */
  private Map<VehicleAssetHandoverStatus, List<VehicleAssetHandover>> getVehicleAssetHandoverStatusListMap(
      Long vntId) {
    List<VntHandoverRelation> relations = vntHandoverRelationService.getRelationsByVntId(vntId);
    List<VehicleAssetHandover> handOversOnThisVnt = getHandOverByIdIn(
        relations.stream().map(x -> x.getHandoverId()).collect(Collectors.toList()));
    handOversOnThisVnt.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp).reversed());
    return handOversOnThisVnt.stream()
        .collect(Collectors.groupingBy(VehicleAssetHandover::getStatus));
  }

  /**
   * View of a stored hand-over: both users, its tickets taken from blocked items of every name,
   * and the item-to-marked-status map.
   */
  private PrimePanelHandOverDto getPrimePanelHandOverDtoV2ForExistingHandOver(Long vntId,
      String vehicleNumber,
      Long activityId, VehicleAssetHandover handOverV2) {
    return new PrimePanelHandOverDto(vntId,
        userService.getUserDto(handOverV2.getFromUserId()),
        userService.getUserDto(handOverV2.getToUserId()), activityId,
        vehicleNumber, handOverV2, getTicketInfoFromHandOver(handOverV2),
        handOverItemServiceV2.getItemToMarkedStatusMap(handOverV2.getId()));
  }

  /**
   * View for a hand-over not yet created: no hand-over, tickets or item map. The parameter order
   * is receiver, then sender.
   */
  private PrimePanelHandOverDto getPrimePanelHandOverDtoV2ForNewHandover(Long vntId,
      String vehicleNumber,
      Long outGoingActivityId, Long toUserId, Long fromUserId) {
    return new PrimePanelHandOverDto(vntId,
        userService.getUserDto(fromUserId),
        userService.getUserDto(toUserId), outGoingActivityId, vehicleNumber, null,
        null, null);
  }

  /**
   * Tickets are read from blocked items of all names, not from the JSON metadata, so resolved
   * items may appear too if the service returns them.
   */
  private List<TicketInfo> getTicketInfoFromHandOver(VehicleAssetHandover handOverV2) {
    if (handOverV2 == null) {
      return new ArrayList<>();
    }
    List<HandoverBlockedItem> handoverBlockedItems = handoverBlockedItemService
        .findByHandoverIdAndBlockedItemsForHandoverTypes(handOverV2.getId(),
            Arrays.asList(HandoverBlockedItemName.values()));
    return getBlockedTicketInfo(handoverBlockedItems);
  }

  /**
   * Each blocked item becomes one ticket entry with its link and item name, and a null ticket
   * status.
   */
  private List<TicketInfo> getBlockedTicketInfo(List<HandoverBlockedItem> handoverBlockedItems) {
    List<TicketInfo> retVal = new ArrayList<>();
    if (CollectionUtils.isEmpty(handoverBlockedItems)) {
      return retVal;
    }
    log.info("P2PV2: Blocked tickets handover information handOverV2 {}", handoverBlockedItems);
    handoverBlockedItems.forEach(item -> {
      String ticketUrl = getTicketURL(item.getTicketId());
      log.info("P2PV2: Blocked tickets handover inside ticket url info {} for handover id {}"
          + " and ticket type {}", ticketUrl, item.getVehicleAssetHandoverId(), item.getItem());
      retVal.add(new TicketInfo(item.getTicketId(), ticketUrl, item.getItem().name(), null));
    });
    log.info("P2PV2: Blocked tickets handover return value of tickets retVal {}", retVal);
    return retVal;
  }

  /**
   * A null ticket id gives an empty link instead of formatting the template.
   */
  private String getTicketURL(Long ticketId) {
    if (ticketId == null) {
      return "";
    }
    return String.format(assetTicketUrlTemplate, String.valueOf(ticketId));
  }

  /**
   * Allows cash closure when P2P is off for the vehicle, or when the same pilot drives in and out.
   * When the vehicle has a completed hand-over, closure is refused only if its receiver is among
   * the pilots arriving at this VNT. For example, if the vehicle was last handed to pilot 7 and
   * pilot 7 is arriving here, it returns false. With no completed hand-over it allows closure.
   */
  @Override
  public Boolean isCashClosureAllowedOnVnt(Long vntId, String vehicleNumber) {
    if (!isHandoverEnabled(vehicleNumber)) {
      return true;
    }
    InOutDrivingActivityDto inOutDrivingActivity = activityService
        .getInOutDrivingActivity(vntId);
    PilotActivity incomingActivity = inOutDrivingActivity.getIncomingDrivingActivity();
    PilotActivity outGoingActivity = inOutDrivingActivity.getOutgoingDrivingActivity();
    if (incomingActivity != null && outGoingActivity != null
        && incomingActivity.getPilotId().equals(outGoingActivity.getPilotId())) {
      return true;
    }
    VehicleAssetHandover completedHandOver = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber,
            VehicleAssetHandoverStatus.COMPLETED);
    if (completedHandOver != null) {
      List<PilotActivity> incomingPilotsOnVnt = activityService.getIncomingPilotsOnVnt(vntId);
      Optional<PilotActivity> incominghandoverPilot = incomingPilotsOnVnt.stream()
          .filter(x -> x.getPilotId().equals(completedHandOver.getToUserId())).findFirst();
      return !incominghandoverPilot.isPresent();
    }
    return true;
  }

  /**
   * Passes the asset map through, but encrypts the seal number with the seal key before returning
   * it; a null result or null seal is returned unchanged.
   */
  @Override
  public HandOverItemsData getAllAssetMap(String vehicleNumber) throws PrimeException {
    HandOverItemsData handOverItemsData = pilotAssetTrackingApiService
        .getAllAssetMap(vehicleNumber);
    if (handOverItemsData != null && handOverItemsData.getSealNumber() != null) {
      String encryptedSealNumber = EncryptDecrypt
          .encrypt(EncryptDecrypt.getSEAL_NUMBER_ENCRYPTION_KEY_GENERATOR(),
              handOverItemsData.getSealNumber());
      handOverItemsData.setSealNumber(encryptedSealNumber);
    }
    return handOverItemsData;
  }

  /**
   * Returns only active rows; inactive or unknown ids are dropped silently, so the result can be
   * shorter than the input.
   */
  @Override
  public List<VehicleAssetHandover> getHandOverByIdIn(List<Long> handOverIds) {
    return vehicleAssetHandoverRepo.findByIdInAndIsActiveIsTrue(handOverIds);
  }

  /**
   * A PLANNED activity is treated as the outgoing pilot about to start, and an IN_PROGRESS one as
   * the incoming pilot about to end. Any other status, a null activity, or a PrimeException from
   * the outgoing check yields null, which the app reads as no hand-over step.
   */
  @Override
  public PilotAppHandoverActionDto getHandOverDetailsByActivityId(PilotActivity activity,
      Long vntId) {
    if (activity == null) {
      log.error("Get Handover details failed, activity is null!!");
      return null;
    }
    switch (activity.getActivityStatus()) {
      case PLANNED:
        Map<Long, PilotRole> activityIdToPilotRoleMap = activityPlanService
            .getActivityIdToPilotRoleMap(Arrays.asList(activity.getId()));
        try {
          return getHandOverDetailsForOutGoingActivity(activity,
              activityIdToPilotRoleMap.get(activity.getId()), vntId);
        } catch (PrimeException e) {
          log.error("exception fetching handover details  for outgoing activity :  {}, message : "
              + "{}", activity.getId(), e.getMessage());
          return null;
        }
      case IN_PROGRESS:
        return getHandOverDetailsForIncomingActivity(activity);
      default:
        log.info("no handover is supposed to happen for activity id {}", activity.getId());
        return null;
    }
  }

  /**
   * An incoming pilot who still holds the vehicle and has no INITIATED or CONFLICT hand-over sent
   * from them must hand over before ending. If the outgoing driving pilot at the last planned VNT
   * started recently, the action gets that pilot as receiver with a QR check. Otherwise it carries
   * no receiver, so a non-pilot takes the vehicle. In every other case null lets the activity end.
   */
  private PilotAppHandoverActionDto getHandOverDetailsForIncomingActivity(
      PilotActivity incomingActivity) {
    log.info("get handover details for incoming activity {}", incomingActivity);
    PilotAppHandoverActionDto pilotAppHandoverActionDto = new PilotAppHandoverActionDto();
    VehicleAssetHandover latestCompletedhandOver = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            incomingActivity.getVehicleNumber(),
            VehicleAssetHandoverStatus.COMPLETED);
    log.info("last completed handover {}", latestCompletedhandOver);
    if (latestCompletedhandOver != null
        && latestCompletedhandOver.getToUserId().equals(incomingActivity.getPilotId())) {
      List<VehicleAssetHandover> handOverInitiatedFromThisPilot = vehicleAssetHandoverRepo
          .findByVehicleNumberAndStatusInAndFromUserIdAndIsActiveIsTrue(
              incomingActivity.getVehicleNumber(),
              Arrays.asList(VehicleAssetHandoverStatus.CONFLICT, VehicleAssetHandoverStatus.INITIATED),
              incomingActivity.getPilotId());
      if (CollectionUtils.isEmpty(handOverInitiatedFromThisPilot)) {
        log.info("You cannot end activity because handover is with you. activity id {},"
                + " handover {}", incomingActivity.getId(),
            latestCompletedhandOver);
        PilotActivityPlan maxSequencePlan = activityPlanService
            .getMaxSequencePlanForActivityId(incomingActivity.getId());
        //get outgoing driving activity
        List<PilotActivityPlan> outGoingPlans = activityPlanService
            .getActivityPlansForTrackingIdAndStopSeq0(
                maxSequencePlan.getVehicleNodeTrackingId());
        // Dry-run plans are dropped and only the first activity flagged as driving is taken as the
        // outgoing one.
        Optional<PilotActivity> outGoingActivity = activityService
            .getByIdList(outGoingPlans.stream()
                .filter(x -> !PilotRole.DRY_RUN.equals(x.getPilotRole()))
                .map(x -> x.getPilotActivityId())
                .collect(Collectors.toList())).stream()
            .filter(x -> x.getDrivingPilot()).findFirst();
        log.info("outgoing activity {}",
            outGoingActivity.isPresent() ? outGoingActivity : null);
        if (outGoingActivity.isPresent() && activityService
            .isActivityStartingRecently(outGoingActivity.get())) {
          log.info("show qr code is true {}", incomingActivity);
          pilotAppHandoverActionDto
              .setToUser(userService.getUserDto(outGoingActivity.get().getPilotId()));
          pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_END_HANDOVER);
          pilotAppHandoverActionDto.setQrCheck(true);
          return pilotAppHandoverActionDto;
        } else {
          log.info("take help from pse {}", incomingActivity);
          pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_END_HANDOVER);
          return pilotAppHandoverActionDto;
        }
      }
      // A hand-over from this pilot is already under way, so no new hand-over action is returned.
      log.info("show actvity end screen... handoverIntiated from this pilot is true {}",
          incomingActivity);
      return null;
    } else {
      log.info("show activity end screen {}", incomingActivity);
      return null;
    }
  }

  /**
   * Decides the hand-over step an outgoing pilot must do before starting. Pilots not on a P2P
   * device, dry runs and activities without a vehicle get null. Then the checks run in order: a
   * vehicle CONFLICT, then whether this pilot already holds the vehicle, then an INITIATED
   * hand-over to this pilot, then a first PSE_PILOT hand-over, and finally a hand-over from the
   * current holder.
   */
  private PilotAppHandoverActionDto getHandOverDetailsForOutGoingActivity(PilotActivity activity,
      PilotRole pilotRole, Long vntId) throws PrimeException {

    PilotAppHandoverActionDto pilotAppHandoverActionDto = new PilotAppHandoverActionDto();

    if (!pilotDeviceService.isPilotOnP2PEnabledDevice(activity.getPilotId())) {
      return null;
    }
    if (pilotRole == PilotRole.DRY_RUN) {
      return null;
    }
    if (activity.getVehicleNumber() == null) {
      return null;
    }
    VehicleAssetHandover latestHandOver = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            activity.getVehicleNumber(), VehicleAssetHandoverStatus.CONFLICT);
    if (latestHandOver != null) {
      // A conflict addressed to this pilot is resumed by id; a conflict with someone else still
      // yields a start action typed PSE_PILOT, without an id.
      if (latestHandOver.getToUserId().equals(activity.getPilotId())) {
        log.info("existing conflict with query outgoing pilot {} on vehicle {}, handover {}",
            activity.getPilotId(),
            activity.getVehicleNumber(), latestHandOver);
        pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
        pilotAppHandoverActionDto.setHandoverStatus(VehicleAssetHandoverStatus.CONFLICT);
        pilotAppHandoverActionDto.setHandoverId(latestHandOver.getId());
        pilotAppHandoverActionDto.setHandoverType(latestHandOver.getHandoverType());
        return pilotAppHandoverActionDto;
      } else {
        log.info(
            "show start change over, conflict with not this pilot ... but on vehicle {},"
                + "activity id {}", latestHandOver.getVehicleNumber(),
            activity.getId());
        pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
        pilotAppHandoverActionDto.setHandoverType(VehicleAssetHandoverType.PSE_PILOT);
        return pilotAppHandoverActionDto;
      }
    }
    VehicleAssetHandover latestCompletedHandOver = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            activity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);
    // The pilot already holds the vehicle, so null lets the trip start with no hand-over.
    if (null != latestCompletedHandOver
        && activity.getPilotId().equals(latestCompletedHandOver.getToUserId())) {
      log.info("Latest completed handover is with same pilot as requested!!, activity Id {},"
              + " handover {}", activity.getId(),
          latestCompletedHandOver);
      log.info("show trip start!!!! activity id {}", activity.getId());
      return null;
    }
    latestHandOver = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndStatusAndToUserIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            activity.getVehicleNumber(), VehicleAssetHandoverStatus.INITIATED,
            activity.getPilotId());
    if (latestHandOver != null) {
      log.info("Initiated handover found for activity {}, handover {}", activity.getId(),
          latestHandOver);
      log.info("show start vehicle check!!!! activity id {}", activity.getId());
      pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
      pilotAppHandoverActionDto.setHandoverStatus(latestHandOver.getStatus());
      pilotAppHandoverActionDto.setHandoverId(latestHandOver.getId());
      pilotAppHandoverActionDto.setHandoverType(latestHandOver.getHandoverType());
      return pilotAppHandoverActionDto;
    } else if (latestCompletedHandOver == null) {
      // The vehicle has never completed a hand-over, so it must come from a non-pilot first.
      log.info("show start change over, scan QR!!!! activity id {}", activity.getId());
      pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
      pilotAppHandoverActionDto.setHandoverType(VehicleAssetHandoverType.PSE_PILOT);
      return pilotAppHandoverActionDto;
    } else {
      log.info("show start change over, scan QR from incoming pilot!! activity id {}",
          activity.getId());
      // The holder's incoming activity on this VNT decides the QR check. The QR is shown when that
      // activity is IN_PROGRESS, or when the holder is not a pilot at all, and it names the holder
      // as sender. The type comes from both users' roles, for example PILOT_PILOT when a pilot
      // holds it.
      List<PilotActivity> incomingPilotActivities = activityService.getIncomingPilotsOnVnt(vntId);
      Optional<PilotActivity> incomingPilotWithHandover = incomingPilotActivities.stream().filter(
          x -> x.getPilotId().equals(latestCompletedHandOver.getToUserId()))
          .findFirst();
      log.info("incoming activity with handover {}",
          incomingPilotWithHandover.isPresent() ? incomingPilotWithHandover.get() : null);
      User fromUser = userService.findById(latestCompletedHandOver.getToUserId());
      if ((incomingPilotWithHandover.isPresent() && incomingPilotWithHandover.get()
          .getActivityStatus()
          .equals(ActivityStatus.IN_PROGRESS))
          || !userService.getUserDto(latestCompletedHandOver.getToUserId()).getUserType()
          .equals(UserRole.PILOT)) {
        log.info("show start change over, scan QR true!! activity id {}", activity.getId());
        pilotAppHandoverActionDto.setFromUser(new UserDto(fromUser));
        pilotAppHandoverActionDto.setQrCheck(true);
      }
      pilotAppHandoverActionDto.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
      pilotAppHandoverActionDto
          .setHandoverType(getVehicleAssetHandoverType(fromUser,
              userService.findById(activity.getPilotId())));
      return pilotAppHandoverActionDto;
    }
  }

  /**
   * Judges position only: a null VNT throws, and a vehicle with no completed hand-over is allowed
   * anywhere. When the request is at the VNT of the last completed hand-over, or that VNT no
   * longer carries this vehicle, it is allowed. Otherwise the request is allowed only when the
   * last completed hand-over's VNT comes before the requested one in the tracking order.
   */
  @Override
  public Boolean isHandOverAllowedOnThisVehicleGivenVntId(String vehicleNumber, Long vntId)
      throws PrimeException {
    if (null == vntId) {
      throw new PrimeException("VntId getting null");
    }
    VehicleAssetHandover lastCompletedHandover = getLastCompletedHandOver(vehicleNumber);
    if (null == lastCompletedHandover) {
      return true;
    }
    VntHandoverRelation vntHandoverRelation = vntHandoverRelationService
        .getVntHandoverRelationByHandoverId(lastCompletedHandover.getId());
    if (vntId.equals(vntHandoverRelation.getVehicleNodeTrackingId())) {
      return true;
    }
    if (hasVehicleChangedOnVntId(vntHandoverRelation.getVehicleNodeTrackingId(), vehicleNumber)) {
      return true;
    }
    return vehicleTrackingTriggerService.isOrderOfFromVntIdLessThanToVntId(
        vntHandoverRelation.getVehicleNodeTrackingId(), vntId);
  }

  /**
   * True when the tracking reports a different vehicle, or none, since a null current vehicle
   * never equals the given number; a null vehicle number throws.
   */
  private boolean hasVehicleChangedOnVntId(Long vntId, String vehicleNumber)
      throws PrimeException {
    if (vehicleNumber == null) {
      throw new PrimeException("No vehicle Number to compare!!");
    }
    String currentVehicleNumber = vehicleTrackingTriggerService.getCurrentVehicleOnVnt(vntId);
    return !vehicleNumber.equals(currentVehicleNumber);
  }

  /**
   * The hand-over is saved first so its generated id exists for the VNT relation, which also
   * records the activity. Every created hand-over gets such a relation, and the VNT views and
   * position checks depend on it.
   */
  private VehicleAssetHandover convertAndSave(CreateHandoverDto createHandoverRequest) {
    VehicleAssetHandover v = save(
        VehicleAssetHandover.convertToVehicleAssetHandOverModel(createHandoverRequest));
    vntHandoverRelationService
        .createAndSaveHandoverRelation(v.getId(),
            createHandoverRequest.getActivityId(), createHandoverRequest.getVntId());
    return v;
  }

  private VehicleAssetHandover save(VehicleAssetHandover vehicleAssetHandover) {
    return vehicleAssetHandoverRepo.save(vehicleAssetHandover);
  }

  /**
   * True means the activity may proceed: end for the incoming pilot, start for the outgoing pilot.
   * Other action types give false.
   */
  @Override
  public boolean checkIfHandoverCompleted(PilotActivity activity,
      List<PilotActivityPlan> activityPlans,
      PilotDutyActionType actionType) {
    switch (actionType) {
      case ACTIVITY_END_HANDOVER:
        return isIncomingPilotHandoverCompleted(activity, activityPlans);
      case ACTIVITY_START_HANDOVER:
        return isOutgoingPilotHandoverCompleted(activity, activityPlans);
      default:
        return false;
    }
  }

  /**
   * Lets the incoming pilot end unless they still hold the vehicle and the activity ends at a
   * pitstop. Ending is always allowed when the same pilot also drives out of the last planned VNT.
   * For example, a pilot holding the vehicle who ends at a non-pitstop node may end; at a pitstop
   * they may not.
   */
  private boolean isIncomingPilotHandoverCompleted(PilotActivity incomingActivity,
      List<PilotActivityPlan> activityPlans) {
    VehicleAssetHandover completedHandover = getLatestHandoverOnStatus(
        incomingActivity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);

    if (!CollectionUtils.isEmpty(activityPlans)) {
      Long vntId = activityPlans.get(activityPlans.size() - 1).getVehicleNodeTrackingId();
      // get outgoing driving pilot ids at the last tracking of the activity
      Set<PilotActivityPlan> outgoingDrivingPlans = activityPlanService
          .getActivityPlansForTrackingIdAndStopSeq0(vntId)
          .stream().filter(x -> !PilotRole.DRY_RUN.equals(x.getPilotRole()))
          .collect(Collectors.toSet());
      boolean isOutgoingSameAsIncoming = activityService.getByIdList(
              outgoingDrivingPlans.stream().map(x -> x.getPilotActivityId())
                  .collect(Collectors.toList()))
          .stream().map(x -> x.getPilotId()).collect(Collectors.toSet())
          .contains(incomingActivity.getPilotId());
      //if incoming driving pilot is same as outgoing driving pilot we can not check handover
      if (isOutgoingSameAsIncoming) {
        log.info("same pilot as incoming and outgoing ! allow activity end despite handover."
            + " pilotId {}", incomingActivity.getPilotId());
        return true;
      }
    }

    // A null completed hand-over means nobody holds the vehicle, so ending is not blocked.
    return (completedHandover == null ||
        !completedHandover.getToUserId().equals(incomingActivity.getPilotId()) ||
        !NodeType.PITSTOP.equals(incomingActivity.getEndNodeType()));
  }

  /**
   * A conflict addressed to this pilot blocks the start. The start is allowed once the vehicle has
   * reached a later node than the first planned VNT. A pitstop start is blocked until a completed
   * hand-over exists and names this pilot as receiver; non-pitstop starts are always allowed.
   */
  private boolean isOutgoingPilotHandoverCompleted(PilotActivity activity,
      List<PilotActivityPlan> activityPlans) {

    VehicleAssetHandover conflictHandover = getLatestHandoverOnStatus(
        activity.getVehicleNumber(), VehicleAssetHandoverStatus.CONFLICT);
    if (conflictHandover != null &&
        conflictHandover.getToUserId().equals(activity.getPilotId())) {
      return false;
    }
    // latest completed handover on the vehicle, independent of activity
    VehicleAssetHandover completedHandover = getLatestHandoverOnStatus(
        activity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);

    if (!CollectionUtils.isEmpty(activityPlans)) {
      // if the vehicle has already moved beyond the first tracking of the activity, skip the check
      Long currVntId = activityPlans.get(0).getVehicleNodeTrackingId();
      if (vehicleTrackingTriggerService.hasVehicleReachedAtFurtherNodeAcrossTrips(currVntId)) {
        return true;
      }
    }

    // if no previous handover on vehicle and pilot start is planned for pitstop
    // we will have no handover and pilot start will be blocked for that vehicle, pitstop, pilot
    if (completedHandover == null && NodeType.PITSTOP.equals(activity.getStartNodeType())) {
      return false;
    }
    return (completedHandover == null || completedHandover.getToUserId().equals(activity.getPilotId()) ||
        !NodeType.PITSTOP.equals(activity.getStartNodeType()));
  }

  /**
   * Gives whether hand-over applies to the activity at all. It needs a P2P device, at least one
   * plan, a non-dry-run role and a vehicle number. Finished past activities qualify whatever the
   * flag says; all others follow the P2P property for the vehicle.
   */
  @Override
  public boolean isEligibleForHandover(PilotActivity activity,
      List<PilotActivityPlan> pilotActivityPlan) {
    if (!pilotDeviceService.isPilotOnP2PEnabledDevice(activity.getPilotId())) {
      return false;
    }
    if (CollectionUtils.isEmpty(pilotActivityPlan)) {
      return false;
    }
    // pilot role is taken from the first plan
    PilotRole pilotRole = pilotActivityPlan.get(0).getPilotRole();
    if (pilotRole == PilotRole.DRY_RUN) {
      return false;
    }
    if (activity.getVehicleNumber() == null) {
      return false;
    }
    if (activityActionValidation.checkHasStarted(activity) && activityActionValidation
        .checkHasEnded(activity)) {
      // Past activity, then allow handover
      return true;
    }
    return isHandoverEnabled(activity.getVehicleNumber());
  }

  /**
   * Returns NO_ASSETS unless the asset-hold check or the cash-advance check is enabled, or the
   * change comes from the system user. Plans are loaded when not supplied. A PLANNED activity is
   * checked at its first planned VNT and an IN_PROGRESS one at its last; other statuses pass a
   * null VNT, which yields NO_ASSETS.
   */
  @Override
  public ActivityAssetStatus hasAssets(PilotActivity activity,
      List<PilotActivityPlan> pilotActivityPlanList, Long userIdResponsibleForChange) {
    if (!(primePropertyService.getBoolean(PrimePropertyName.ENABLE_ASSET_HOLD_CHECK, false) ||
        primePropertyService.getBoolean(PrimePropertyName.ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE, false)
        || userIdResponsibleForChange.equals(Constants.SYSTEM_USER))) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    if (null == activity) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
      pilotActivityPlanList = activityPlanService
          .findAllActivePlanByPilotActivityId(activity.getId());
    }
    if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    Long vehicleNodeTrackingId = null;
    if (activity.getActivityStatus() == ActivityStatus.PLANNED) {
      vehicleNodeTrackingId = pilotActivityPlanList.get(0).getVehicleNodeTrackingId();
    } else if (activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
      vehicleNodeTrackingId = pilotActivityPlanList.get(pilotActivityPlanList.size() - 1)
          .getVehicleNodeTrackingId();
    }
    return getPilotAssetStatus(activity, vehicleNodeTrackingId, pilotActivityPlanList.get(0).getPilotRole());
  }

  /**
   * Combines two checks. The trip advance counts as given when the cash-advance property is on and
   * no advance is pending at the VNT. Vehicle assets count as given when the pilot is the receiver
   * of the newest completed hand-over, for a PLANNED or IN_PROGRESS activity. For example, assets
   * held with the advance property off gives VEHICLE_ASSETS_GIVEN, and both true gives
   * TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN.
   */
  @Override
  public ActivityAssetStatus getPilotAssetStatus(PilotActivity activity, Long vehicleNodeTrackingId, PilotRole pilotRole) {

    if (null == activity) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    if (null == vehicleNodeTrackingId) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    if (pilotRole.equals(PilotRole.DRY_RUN)) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    if (activity.getVehicleNumber() == null) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    boolean tripAdvanceGiven = false;
    if (primePropertyService.getBoolean(PrimePropertyName
        .ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE, false)) {
      tripAdvanceGiven = !vehicleTrackingTriggerService
          .isAdvancePendingForTrackingId(vehicleNodeTrackingId);
    }

    boolean vehicleAssetsGiven = false;
    if (activity.getActivityStatus() == ActivityStatus.PLANNED) {
      VehicleAssetHandover completedHandOver = getLastCompletedHandOver(
          activity.getVehicleNumber());
      if (completedHandOver != null && completedHandOver.getToUserId()
          .equals(activity.getPilotId())) {
        vehicleAssetsGiven = true;
      }
    } else if (activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
      VehicleAssetHandover completedHandOver = getLastCompletedHandOver(
          activity.getVehicleNumber());
      if (completedHandOver != null && completedHandOver.getToUserId()
          .equals(activity.getPilotId())) {
        vehicleAssetsGiven = true;
      }
    }
    log.info("P2P Handover::hasAssets.input:: Pilot Activity {} :: VNT_ID {} :: ",
        activity.getId(), vehicleNodeTrackingId);
    log.info("P2P Handover::hasAssets.output::{}", vehicleAssetsGiven);
    log.info("P2P Handover::tripAdvance.output::{}", tripAdvanceGiven);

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

  /**
   * Throws unless the vehicle has reached the requested tracking and not yet the next pitstop. The
   * next pitstop is the first PITSTOP among the following trackings whose node differs from the
   * requested one, so a repeat of the same node is skipped. A null tracking response allows
   * initiation. A response without a requested tracking throws the out-from-pitstop error. The
   * flag argument is not read.
   */
  @Override
  public boolean isP2PInitiationAllowedAtVnt(Long vehicleNodeTrackingId,
      boolean escapeVehicleInCheck) throws InvalidActionException {
    NextVehicleNodeTrackingsResponse nextVehicleNodeTrackingsResponse =
        vehicleTrackingTriggerService.getNextVehicleTrackingsTillNextPitstopInOrder(
            vehicleNodeTrackingId);

    if (null != nextVehicleNodeTrackingsResponse) {
      VehicleNodeTrackingDto currentPitstop = nextVehicleNodeTrackingsResponse.getRequestTracking();
      VehicleNodeTrackingDto nextPitstop = null;
      for (VehicleNodeTrackingDto vehicleNodeTrackingDto : nextVehicleNodeTrackingsResponse
          .getNextTrackings()) {
        if (vehicleNodeTrackingDto.getNodeType() == NodeType.PITSTOP) {
          if (null == currentPitstop
              || !currentPitstop.getNodeId().equals(vehicleNodeTrackingDto.getNodeId())) {
            nextPitstop = vehicleNodeTrackingDto;
            break;
          }
        }
      }

      if (null != currentPitstop) {
        if (null != nextPitstop && nextPitstop.hasReached()) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_REACHED_NEXT_PITSTOP);
        }

        if (currentPitstop.hasReached()) {
          return true;
        }

        throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_NOT_IN_PITSTOP);

      }

      throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_OUT_FROM_PITSTOP);

    }

    return true;
  }

  /**
   * The property is read as a key-to-boolean map split on ':'. P2P must be TRUE; a missing key or
   * empty map gives false. When CONDITIONAL is TRUE, each vehicle follows its own entry, and
   * vehicles without one default to enabled. For example, with P2P, CONDITIONAL and V1 false, V1
   * is disabled and V2 enabled.
   */
  @Override
  public boolean isHandoverEnabled(String vehicleNumber) {
    Map<String, Boolean> p2pHandover =
        primePropertyService.getMapOrDefault(PrimePropertyName.ENABLE_P2P_HANDOVER, ":",
            new HashMap<>(), String.class, Boolean.class);
    log.info("P2p flag read from db {} {}", p2pHandover, vehicleNumber);
    if (!CollectionUtils.isEmpty(p2pHandover)) {
      if (TRUE.equals(p2pHandover.get("P2P"))) {
        if (TRUE.equals(p2pHandover.get("CONDITIONAL"))) {
          if (p2pHandover.get(vehicleNumber) == null) {
            return true;
          }
          return p2pHandover.get(vehicleNumber);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Runs one repository query per VNT. VNTs without relations are left out of the result, not
   * mapped to empty lists.
   */
  @Override
  public Map<Long, List<VehicleAssetHandover>> getVntIdToHandoversMap(List<Long> vntIds) {
    Map<Long, List<VntHandoverRelation>> vntHandoverRelationsMap = vntHandoverRelationService
        .getRelationMapByVntIdIn(vntIds);
    Map<Long, List<VehicleAssetHandover>> vehicleAssetHandOverV2HashMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(vntHandoverRelationsMap)) {
      for (Map.Entry<Long, List<VntHandoverRelation>> entry :
          vntHandoverRelationsMap.entrySet()) {
        List<Long> handoverIds = entry.getValue().stream().map(x -> x.getHandoverId())
            .collect(Collectors.toList());
        vehicleAssetHandOverV2HashMap
            .put(entry.getKey(), vehicleAssetHandoverRepo.findByIdInAndIsActiveIsTrue(handoverIds));
      }
    }
    return vehicleAssetHandOverV2HashMap;
  }

  /**
   * Closes a hand-over from a subscribed event after setting the user context from the event's
   * updater email. The requested COMPLETED is replaced inside updateHandOverFromSubscriberAux by
   * CONFLICT if a verify-tyre item blocks it. A PrimeException is logged and swallowed, and the
   * completion line is logged either way; other exceptions propagate to the caller.
   */
  @Override
  public void processEvent(HandOverEvent handOverEvent) {
    if (handOverEvent == null) {
      log.error("Handover event is null!!");
      return;
    }
    String email = handOverEvent.getLastUpdatedBy();
    setUserContext(email);
    log.info("Handover: handover event received {}", handOverEvent);
    // A null flag counts as false, so the event is ignored.
    if (TRUE.equals(handOverEvent.getCloseHandOver())) {
      try {
        updateHandOverFromSubscriberAux(
            new UpdateHandoverDto(handOverEvent.getHandOverId(), VehicleAssetHandoverStatus.COMPLETED,
                null, null, null));
      } catch (PrimeException e) {
        log.error("HandOver update From Subscriber failed. handOverId {}, error {}",
            handOverEvent.getHandOverId(), e.getMessage());
      }
      log.info("HandOver update From Subscriber completed. {}", handOverEvent);
    } else {
      log.warn("HandOver update From Subscriber ignore due to false flag {}",
          handOverEvent);
    }

  }

  /**
   * Uses the first user matching the email. When none matches, the system user is set, so later
   * writes are attributed to it.
   */
  private void setUserContext(String email) {
    List<User> user = userService.getUsersByEmailIdIn(Collections.singletonList(email));
    if (CollectionUtils.isEmpty(user)) {
      log.warn("user not found while setting context!! setting to system");
      UserContext.setSystemUser();
    } else {
      UserContext.current().setUserId(user.get(0).getId());
    }
  }

  /**
   * Appends the event's ticket to the hand-over metadata and moves it from VERIFY_TOOLS to
   * MISSED_ASSET blocking. A metadata read or write failure surfaces as IllegalStateException.
   */
  @Override
  public void processEvent(TicketCreationEvent ticketCreationEvent) {
    if (ticketCreationEvent == null) {
      log.error("TicketCreationEvent event is null!!");
      return;
    }
    String email = ticketCreationEvent.getLastUpdatedBy();
    setUserContext(email);
    log.info("Handover: ticket creation event received :  {}", ticketCreationEvent);
    updateHandOverMetaData(ticketCreationEvent);
  }

  /**
   * Needs both a ticket id and a vehicle number; unlike the other handlers it does not set a user
   * context.
   */
  @Override
  public void processVerifyTyreTicketCreationEvent(VerifyTyreTicketEvent verifyTyreTicketEvent) {
    if (verifyTyreTicketEvent == null || verifyTyreTicketEvent.getTicketId() == null
        || StringUtils.isEmpty(verifyTyreTicketEvent.getVehicleNumber())) {
      log.error("VerifyTyreTicketEvent event is null or is not valid !!");
      return;
    }
    log.info("Verify Tyre Ticket creation event received :  {}", verifyTyreTicketEvent);
    updateVerifyTyreHandOverMetaData(verifyTyreTicketEvent);
  }

  /**
   * Resolves the verify-tyre block on the vehicle's newest active hand-over and completes it when
   * nothing else blocks it.
   */
  @Override
  public void processVerifyTyreTicketClosureEvent(VerifyTyreTicketEvent verifyTyreTicketClosureEvent) {
    if (verifyTyreTicketClosureEvent == null) {
      log.error("VerifyTyreTicketClosureEvent event is null!!");
      return;
    }
    log.info("Verify Tyre Ticket closure event received :  {}", verifyTyreTicketClosureEvent);
    closeVerifyTyreTicket(verifyTyreTicketClosureEvent);
  }

  @Override
  public List<String> getDisputeItemsList(Long handOverId) {
    return handOverItemServiceV2.getDisputeItemsList(handOverId);
  }

  @Override
  public Boolean isHandoverPilot(String vehicleNumber, List<Long> pilotIds) {
    VehicleAssetHandover lastCompletedHandOver = getLastCompletedHandOver(vehicleNumber);
    if (lastCompletedHandOver != null
        && !CollectionUtils.isEmpty(pilotIds)
        && pilotIds.contains(lastCompletedHandOver.getToUserId())) {
      return TRUE;
    }
    return FALSE;
  }

  /**
   * Returns at once. The event is built and sent on the pool thread, and the returned Future is
   * not kept, so the caller never learns whether it was published.
   */
  @Override
  public void publishHandoverClosureEventAux(VehicleAssetHandover handover) {
    executorService.submit(() -> {
      publishHandoverClosureEvent(handover);
    });
  }

  /**
   * Publishes only for a COMPLETED hand-over with a VNT relation. The event carries id, status
   * name, vehicle, receiver, VNT and the send time, and a publish failure is only logged.
   */
  private void publishHandoverClosureEvent(VehicleAssetHandover handover) {
    log.info("publish handover closure event {}", handover.getId());
    VntHandoverRelation relation = vntHandoverRelationService
        .getVntHandoverRelationByHandoverId(handover.getId());
    if (VehicleAssetHandoverStatus.COMPLETED.equals(handover.getStatus()) && relation != null) {
      HandoverEvent event = new HandoverEvent(handover.getId(), handover.getStatus().name(),
          handover.getVehicleNumber(), handover.getToUserId(), relation.getVehicleNodeTrackingId(),
          DateTime.now());
      try {
        eventSendingService.publishEvent(event, MessageType.HANDOVER_EVENT, null);
        log.info("publish handover closure event published {}, event {}", handover.getId(), event);
      } catch (Exception e) {
        log.error("error while building pub sub dto ", e);
      }
    }
    log.info("publish handover closure event processed {}", handover.getId());
  }

  /**
   * Appends one ticket to the JSON metadata and saves it. Existing metadata without a ticket list
   * is replaced by a new instance holding only that list. Then an open VERIFY_TOOLS item is
   * resolved and a BLOCKED MISSED_ASSET item is created for the same ticket, unless one already
   * exists. For example, metadata with one ticket ends with two.
   */
  private void updateHandoverTicketMetaDataAndSave(VehicleAssetHandover handOverV2, Long ticketId,
      String ticketUrl, String ticketType, String ticketStatus)
      throws IOException {
    HandoverMetadata metadata = StringUtils.isEmpty(handOverV2.getMetaData()) ? null
        : objectMapper.readValue(handOverV2.getMetaData(), HandoverMetadata.class);
    List<TicketInfo> ticketInfoList = new ArrayList<>();
    HandoverMetadata newMetaData = null;
    if (metadata != null && metadata.getTicketInfoList() != null) {
      ticketInfoList = metadata.getTicketInfoList();
      newMetaData = metadata;
    }
    ticketInfoList.add(new TicketInfo(ticketId, ticketUrl, ticketType, ticketStatus));
    if (newMetaData == null) {
      newMetaData = getHandoverMetaDataInstance(ticketInfoList);
    }
    handOverV2.setMetaData(objectMapper.writeValueAsString(newMetaData));
    vehicleAssetHandoverRepo.save(handOverV2);
    log.info("Closing verify tools ticket and creating missed asset ticket for handover id {} and"
            + " vehicle {}", handOverV2.getId(), handOverV2.getVehicleNumber());
    createOrUpdateHandoverBlockedItem(ticketId, handOverV2, HandoverBlockedItemName.VERIFY_TOOLS,
        false);
    createOrUpdateHandoverBlockedItem(ticketId, handOverV2, HandoverBlockedItemName.MISSED_ASSET,
        true);
  }

  private HandoverMetadata getHandoverMetaDataInstance(List<TicketInfo> ticketInfoList) {
    return HandoverMetadata.builder().ticketInfoList(ticketInfoList).build();
  }

  /**
   * Acts on the vehicle's newest active hand-over only while it is not completed, and only if its
   * VERIFY_TYRE_TICKET item is BLOCKED. After resolving it, the status becomes COMPLETED unless
   * VERIFY_TOOLS or MISSED_ASSET items are returned, which keep CONFLICT. The status is saved
   * directly, so the transition rules of updateHandOver don't run.
   */
  private void closeVerifyTyreTicket(VerifyTyreTicketEvent verifyTyreTicketEvent) {
    String vehicleNumber = verifyTyreTicketEvent.getVehicleNumber();
    VehicleAssetHandover handOverV2 = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber);
    if (handOverV2 == null || VehicleAssetHandoverStatus.COMPLETED.equals(handOverV2.getStatus())) {
      log.info("Verify Tyre Closure Event, failed as handover does not exists or is already "
          + "completed {}", handOverV2);
      return;
    }
    Long handoverId = handOverV2.getId();
    log.info("Verify Tyre Closure Event, verify tyre ticket open for {}, handover {}", vehicleNumber,
        handOverV2);
    HandoverBlockedItem handOverExistingBlockedItem = handoverBlockedItemService
        .findByHandoverIdAndBlockedItemName(handoverId,
            HandoverBlockedItemName.VERIFY_TYRE_TICKET);
    if (handOverExistingBlockedItem == null || HandoverBlockedItemStatus.RESOLVED
        .equals(handOverExistingBlockedItem.getStatus())) {
      log.info("Verify Tyre Closure Event, Verify Tyre Open Ticket does not exist or is already resolved "
              + "for vehicle number {} for handover id {}, can not close it !!",
          vehicleNumber, handoverId);
      return;
    }
    handOverExistingBlockedItem.setStatus(HandoverBlockedItemStatus.RESOLVED);
    handoverBlockedItemService.save(handOverExistingBlockedItem);
    VehicleAssetHandoverStatus handoverStatus = getHandoverCompletedIfEligible(handoverId,
        Arrays.asList(HandoverBlockedItemName.VERIFY_TOOLS, HandoverBlockedItemName.MISSED_ASSET));
    log.info("Verify Tyre Closure Event, updating handover {} overall status to {}", handoverId, handoverStatus);
    handOverV2.setStatus(handoverStatus);
    VehicleAssetHandover vehicleAssetHandoverUpdated = save(handOverV2);
    sendEventsOnHandoverCompletion(vehicleAssetHandoverUpdated);
  }

  /**
   * Adds a BLOCKED verify-tyre item to the vehicle's newest open hand-over. An existing item of
   * that name, even a RESOLVED one, stops a second from being created. A missing or completed
   * hand-over ignores the event.
   */
  private void updateVerifyTyreHandOverMetaData(VerifyTyreTicketEvent verifyTyreTicketEvent) {
    String vehicleNumber = verifyTyreTicketEvent.getVehicleNumber();
    VehicleAssetHandover handOverV2 = vehicleAssetHandoverRepo
        .findTop1ByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber);
    if (handOverV2 == null || VehicleAssetHandoverStatus.COMPLETED.equals(handOverV2.getStatus())) {
      log.info("Verify Tyre Creation Event, update handover meta data failed as handover is already "
          + "completed {}", verifyTyreTicketEvent);
      return;
    }
    Long handoverId = handOverV2.getId();
    log.info("Verify Tyre Creation Event, verify tyre ticket open for {}, handover {}", vehicleNumber,
        handOverV2);
    HandoverBlockedItemName verifyTyreTicket = HandoverBlockedItemName.VERIFY_TYRE_TICKET;
    HandoverBlockedItem handOverExistingBlockedItem = handoverBlockedItemService
        .findByHandoverIdAndBlockedItemName(handoverId,
            verifyTyreTicket);
    if (handOverExistingBlockedItem != null) {
      log.info("Verify Tyre Creation Event, Verify Tyre Open Ticket already exists for vehicle number "
              + "{} for handover id {}, not creating a new", vehicleNumber, handoverId);
      return;
    }
    HandoverBlockedItem handoverBlockedItem = getHandoverBlockedItem(vehicleNumber,
        handoverId, verifyTyreTicketEvent.getTicketId(), verifyTyreTicket);
    handoverBlockedItemService.save(handoverBlockedItem);
  }

  /**
   * Ignores tickets for missing, inactive or completed hand-overs. A JSON failure is rethrown
   * unchecked, so it reaches the event caller instead of being logged.
   */
  private void updateHandOverMetaData(TicketCreationEvent ticketCreationEvent) {
    try {
      VehicleAssetHandover handOverV2 = vehicleAssetHandoverRepo
          .findByIdAndIsActiveIsTrue(ticketCreationEvent.getHandOverId());
      if (handOverV2 == null || VehicleAssetHandoverStatus.COMPLETED.equals(handOverV2.getStatus())) {
        log.error("update handover meta data failed {}", ticketCreationEvent);
        return;
      }
      updateHandoverTicketMetaDataAndSave(handOverV2, ticketCreationEvent.getTicketId(),
          ticketCreationEvent.getTicketUrl(), ticketCreationEvent.getTicketType(),
          ticketCreationEvent.getTicketStatus());
    } catch (IOException e) {
      throw new IllegalStateException("Unable to update handover metadata", e);
    }
  }

  /**
   * Builds a new BLOCKED item through the model's factory; callers save it.
   */
  private HandoverBlockedItem getHandoverBlockedItem(String vehicleNumber,
      Long handoverId, Long ticketId,
      HandoverBlockedItemName blockedItemName) {
    return HandoverBlockedItem.getNewBlockedItemInstance(vehicleNumber, handoverId, blockedItemName,
        ticketId);
  }

  /**
   * The status picks the notification type. Recipients are the pilot side only: the receiver of
   * PSE_PILOT, both users of PILOT_PILOT, and the sender of PILOT_PSE. A null hand-over returns
   * without sending.
   */
  @Override
  public void sendHandoverPilotNotification(VehicleAssetHandover handOverV2) {
    log.info("Handover Notification: Sending create handover notification {}", handOverV2);
    if (handOverV2 == null) {
      return;
    }
    List<Long> userList = new ArrayList<>();
    PilotAppNotificationType notificationType = null;
    switch (handOverV2.getStatus()) {
      case CONFLICT:
        notificationType = PilotAppNotificationType.ACTIVITY_HANDOVER_CONFLICT;
        break;
      case INITIATED:
        notificationType = PilotAppNotificationType.ACTIVITY_HANDOVER_INITIATED;
        break;
      case COMPLETED:
        notificationType = PilotAppNotificationType.ACTIVITY_HANDOVER_COMPLETED;
        break;
      default:
        break;
    }
    switch (handOverV2.getHandoverType()) {
      case PSE_PILOT:
        userList.add(handOverV2.getToUserId());
        break;
      case PILOT_PILOT:
        userList.add(handOverV2.getToUserId());
        userList.add(handOverV2.getFromUserId());
        break;
      case PILOT_PSE:
        userList.add(handOverV2.getFromUserId());
        break;
      default:
        break;
    }
    if (CollectionUtils.isEmpty(userList) || notificationType == null) {
      log.info("Handover Notification: User/ notificationType not found");
    }
    for (Long pilotId : userList) {
      asyncLazyService.sendEmptyHiddenNotifications(pilotId, notificationType);
    }
  }

  /**
   * Only PLANNED counts as not started; a null activity counts as started, so the views above do
   * not block when no incoming activity exists.
   */
  private Boolean hasActivityStarted(PilotActivity incomingActivity) {
    if (incomingActivity != null
        && ActivityStatus.PLANNED.equals(incomingActivity.getActivityStatus())) {
      return FALSE;
    }
    return TRUE;
  }
}
