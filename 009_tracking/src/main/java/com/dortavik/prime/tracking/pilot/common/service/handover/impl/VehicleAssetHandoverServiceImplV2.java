/*
 * Records and advances vehicle asset handovers between users, where each row carries a status
 * (INITIATED, CONFLICT, COMPLETED) and a type worked out from the two users' roles. Creation
 * resolves the from-user and to-user, picks the newest relevant handover on the vehicle and
 * applies transition rules before saving the row together with its vehicle-node-tracking relation.
 * Updates send the handover to the asset tracking API, which returns the resulting status and
 * tickets, and then check the allowed status moves. Read methods build the panel and pilot-app
 * views, eligibility checks and asset status. Subscriber events set the user context from an email
 * before closing a handover or appending a ticket.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.HandOverEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.TicketCreationEvent;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.service.ChronosService;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.InOutDrivingActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.BaseHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.CreateHandoverDtoV2;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandoverMetadata;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PilotAppHandoverActionDtoV2;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PrimePanelHandOverDtoV2;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.TicketInfo;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetRequestDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverV2;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VntHandoverRelation;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverRepoV2;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;
import com.dortavik.prime.tracking.pilot.common.service.asset.PilotAssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationPipelineService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandOverValidatorServiceV2;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverItemServiceV2;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverServiceV2;
import com.dortavik.prime.tracking.pilot.common.service.handover.VntHandoverRelationService;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleAssetHandoverServiceImplV2 implements VehicleAssetHandoverServiceV2 {

  private static final Logger log = LoggerFactory.getLogger(VehicleAssetHandoverServiceImplV2.class);
  /**
   * Ticket type keys looked up in stored handover metadata; getTicketInfoFromHandOver prefers a
   * MISSED_ASSET ticket and uses a VERIFY_TOOLS ticket only when there is no MISSED_ASSET one.
   */
  private static final String VERIFY_TOOLS = "VERIFY_TOOLS";
  private static final String MISSED_ASSET = "MISSED_ASSET";

  @Autowired private UserService userService;
  @Autowired private ObjectMapper objectMapper;
  @Autowired private ChronosService chronosService;
  @Autowired private ActivityService activityService;
  @Autowired private PilotAppSessionService pilotAppSessionService;
  @Autowired private PilotDeviceService pilotDeviceService;
  @Autowired private ActivityPlanService activityPlanService;
  @Autowired private PrimePropertyService primePropertyService;
  @Autowired private ActivityActionValidation activityActionValidation;
  @Autowired private VehicleAssetHandoverItemServiceV2 handOverItemServiceV2;
  @Autowired private ApplicationContext applicationContext;
  @Autowired private VntHandoverRelationService vntHandoverRelationService;
  @Autowired private VehicleAssetHandOverValidatorServiceV2 validatorServiceV2;
  @Autowired private VehicleAssetHandoverRepoV2 vehicleAssetHandoverRepoV2;
  @Autowired private VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired private AllocationPipelineService allocationPipelineService;
  /**
   * Injected lazily, so the async service bean is resolved on first use rather than when this bean
   * is built; it is used only to send pilot notifications.
   */
  @Autowired @Lazy private AsyncLazyService asyncLazyService;
  @Autowired private PrimeNodeService primeNodeService;

  /**
   * The qualifier picks the named implementation of the asset tracking API; it is the only
   * collaborator that reports handover status and tickets back from outside and supplies the
   * vehicle's asset map.
   */
  @Autowired
  @Qualifier("PilotAssetTrackingApiServiceImpl")
  private PilotAssetTrackingApiService pilotAssetTrackingApiService;

  private VehicleAssetHandoverServiceV2 getSpringProxy() {
    return applicationContext.getBean(this.getClass());
  }

  /**
   * Panel entry point. The lock key is the request's vehicle number, so create and update calls
   * for the same vehicle are serialised. Rollback is declared for both checked exception types
   * thrown on this path.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, InvalidActionException.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandoverV2 createAndUpdateHandOver(UpdateHandoverDto updateHandoverDto)
      throws PrimeException, InvalidActionException {

    // validate if handover can be initiated at vnt
    isP2PInitiationAllowedAtVnt(updateHandoverDto.getVntId(), Boolean.FALSE);

    // The holder of the vehicle is taken to be the to-user of the newest completed handover. When
    // the vehicle has never completed one, the session user becomes the from-user.
    VehicleAssetHandoverV2 lastCompletedHandOver =
        getLastCompletedHandOver(updateHandoverDto.getVehicleNumber());

    if (lastCompletedHandOver != null) {
      updateHandoverDto.setFromUser(userService.getUserDto(lastCompletedHandOver.getToUserId()));
    } else {
      updateHandoverDto.setFromUser(userService.getUserDto(UserContext.current().getUserId()));
    }

    // No id means no row exists yet. The row is created first and its new id is copied back,
    // because updateHandOver loads the row by that id before it calls the asset service.
    if (updateHandoverDto.getHandOverId() == null) {
      VehicleAssetHandoverV2 handOver =
          createHandOver(new CreateHandoverDtoV2(updateHandoverDto));
      updateHandoverDto.setHandOverId(handOver.getId());
    }

    // The status is not taken from the caller here; the one-argument updateHandOver replaces it
    // with the status the asset service returns.
    return updateHandOver(updateHandoverDto);
  }

  /**
   * Returns the newest active COMPLETED handover on the vehicle, ordered by creation time, or null
   * when there is none. Many checks below use its to-user as the user who currently holds the
   * vehicle's assets.
   */
  @Override
  public VehicleAssetHandoverV2 getLastCompletedHandOver(String vehicleNumber) {
    return vehicleAssetHandoverRepoV2.findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
        vehicleNumber, VehicleAssetHandoverStatus.COMPLETED);
  }

  /**
   * Pilot app creation: the session pilot always becomes the to-user. The from-user is overwritten
   * only when a completed handover exists; otherwise it stays as the caller's DTO supplied it, and
   * createHandOver then reads that id.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, Exception.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandoverV2 createHandOverFromPilotApp(BaseHandoverDto baseHandoverDto)
      throws PrimeException, InvalidAccessTokenException {

    User sessionPilot = pilotAppSessionService.getSessionPilot();

    baseHandoverDto.setToUser(userService.getUserDto(sessionPilot.getId()));
    VehicleAssetHandoverV2 lastCompletedHandOver = getLastCompletedHandOver(
        baseHandoverDto.getVehicleNumber());
    if (lastCompletedHandOver != null) {
      baseHandoverDto.setFromUser(userService.getUserDto(lastCompletedHandOver.getToUserId()));
    }

    return createHandOver(new CreateHandoverDtoV2(baseHandoverDto));
  }

  @Override
  @Transactional(rollbackFor = {PrimeException.class, Exception.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandoverV2 updateHandOverFromPilotApp(UpdateHandoverDto updateHandoverDto)
      throws PrimeException {

    // The handover is looked up only among active rows. The first match is used, and an empty
    // result falls through to the exception below.
    List<VehicleAssetHandoverV2> handOvers = getHandOverByIdIn(
        Collections.singletonList(updateHandoverDto.getHandOverId()));
    VehicleAssetHandoverV2 handOver = CollectionUtils.isEmpty(handOvers) ? null : handOvers.get(0);
    if (handOver != null) {
      // The from-user, to-user and vehicle number are copied from the stored row, so values the
      // app sends for these fields are ignored; only the id, items, vnt id and the remaining
      // request fields drive the update.
      updateHandoverDto.setFromUser(userService.getUserDto(handOver.getFromUserId()));
      updateHandoverDto.setToUser(userService.getUserDto(handOver.getToUserId()));
      updateHandoverDto.setVehicleNumber(handOver.getVehicleNumber());
      return updateHandOver(updateHandoverDto);
    }

    throw new PrimeException(
        "Update Failed!! no handover found for id: " + updateHandoverDto.getHandOverId()
            .toString());
  }

  /**
   * Finds a reference handover in a fixed order and stops at the first attempt that returns a row:
   * the newest of any status, then the newest CONFLICT, then the newest COMPLETED, then the newest
   * INITIATED. An exception from an earlier attempt ends the method, so later fallbacks run only
   * when the previous attempt returned null.
   */
  private VehicleAssetHandoverV2 createHandOver(CreateHandoverDtoV2 createHandoverRequest)
      throws PrimeException {

    VehicleAssetHandoverV2 retVal = null;

    // Rejects creation when the vehicle's last completed handover was recorded at a vnt that comes
    // later in the trip order than this one. A null vnt id throws inside the check.
    if (!isHandOverAllowedOnThisVehicleGivenVntId(createHandoverRequest.getVehicleNumber(),
        createHandoverRequest.getVntId())) {
      throw new PrimeException("No handover possible at your Pitstop!");
    }

    // Request validation is delegated and runs before any user lookup, so a malformed request
    // fails before roles are read.
    validatorServiceV2.validateCreateHandoverRequest(createHandoverRequest);

    /**
     * cant create handOver in all status
     */
    User fromUser = userService.findById(createHandoverRequest.getFromUser().getId());
    // Both users are reloaded by id because the handover type depends only on their stored roles,
    // not on anything the DTO carries.
    User toUser = userService.findById(createHandoverRequest.getToUser().getId());

    // The derived type is written back into the request so validateAndCreateHandOver and the saved
    // row both see it. Two non-pilot users make this step throw.
    VehicleAssetHandoverType handoverType = getVehicleAssetHandoverType(fromUser, toUser);
    createHandoverRequest.setAssetHandoverType(handoverType);

    // Newest active row of any status. When it is CONFLICT, the first attempt throws at once and
    // no fallback runs.
    VehicleAssetHandoverV2 latestHandOverOfVehicle = vehicleAssetHandoverRepoV2
        .findTop1ByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            createHandoverRequest.getVehicleNumber());

    retVal = validateAndCreateHandOver(latestHandOverOfVehicle, createHandoverRequest);
    if (null == retVal) {
      VehicleAssetHandoverV2 latestConflictHandover =
          getLatestHandoverOnStatus(createHandoverRequest.getVehicleNumber(),
              VehicleAssetHandoverStatus.CONFLICT);
      // Reached only when an earlier attempt returned null, which happens only for a COMPLETED
      // reference whose type is not one of the three handled types.
      retVal = validateAndCreateHandOver(latestConflictHandover, createHandoverRequest);
    }
    if (null == retVal) {
      VehicleAssetHandoverV2 latestCompletedHandover =
          getLatestHandoverOnStatus(createHandoverRequest.getVehicleNumber(),
              VehicleAssetHandoverStatus.COMPLETED);
      retVal = validateAndCreateHandOver(latestCompletedHandover, createHandoverRequest);
    }
    if (null == retVal) {
      VehicleAssetHandoverV2 latestInitiatedHandover =
          getLatestHandoverOnStatus(createHandoverRequest.getVehicleNumber(),
              VehicleAssetHandoverStatus.INITIATED);
      retVal = validateAndCreateHandOver(latestInitiatedHandover, createHandoverRequest);
    }

    return retVal;
  }

  /**
   * Newest active handover on the vehicle with the given status, by creation time; null when there
   * is none.
   */
  private VehicleAssetHandoverV2 getLatestHandoverOnStatus(String vehicleNumber,
      VehicleAssetHandoverStatus handoverStatus) {
    return vehicleAssetHandoverRepoV2
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(vehicleNumber,
            handoverStatus);
  }

  /**
   * Applies the transition rules against one reference handover. A null reference allows only a
   * PSE_PILOT request, so a vehicle's first handover always goes to a pilot from a non-pilot. A
   * CONFLICT reference always throws. Each accepted case saves through convertAndSave and returns
   * the new row.
   */
  private VehicleAssetHandoverV2 validateAndCreateHandOver(
      VehicleAssetHandoverV2 lastHandOverOnVehicle, CreateHandoverDtoV2 createHandoverRequest)
      throws PrimeException {

    /**
     * NO lastHandover on vehicle , handOver creation allowed from PSE-PILOT only
     */
    if (null == lastHandOverOnVehicle) {
      if (!createHandoverRequest.getAssetHandoverType().equals(VehicleAssetHandoverType.PSE_PILOT)) {
        throw new PrimeException("Only PSE can take action on this");
      }
      return convertAndSave(createHandoverRequest);
    }

    // Statuses other than CONFLICT, INITIATED and COMPLETED reach the default branch and throw
    // instead of returning null, so they do not trigger the caller's fallbacks.
    switch (lastHandOverOnVehicle.getStatus()) {

      /**
       * conflict handover already exists, new entry cant be created
       */
      case CONFLICT:
        throw new PrimeException("Please resolve conflict handover first");

      // The same from and to user as the open initiated handover counts as a duplicate. Any other
      // pair is saved as a new row, and that new row is what gets returned.
      case INITIATED: {

        if (null != lastHandOverOnVehicle) {

          if (lastHandOverOnVehicle.getToUserId().equals(createHandoverRequest.getToUser().getId())
              && lastHandOverOnVehicle.getFromUserId()
              .equals(createHandoverRequest.getFromUser().getId())) {
            throw new PrimeException("Duplicate request for From and To user");
          }
          return convertAndSave(createHandoverRequest);
        }

        break;
      }

      // For a COMPLETED reference the rule depends on the type of that completed handover.
      // Example: the last one is PILOT_PILOT to user 7. A request from 7 to pilot 9 is saved, a
      // request from 8 throws, and a PSE_PILOT request throws.
      case COMPLETED: {

        switch (lastHandOverOnVehicle.getHandoverType()) {

          // The vehicle was last given to a pilot, so a new handover must start from that same
          // pilot and cannot be another PSE_PILOT.
          case PSE_PILOT:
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

          // The vehicle was last given to a non-pilot, so both pilot-from types are rejected and
          // only PSE_PILOT passes. Unlike the other two cases, the from-user is not matched
          // against the last to-user.
          case PILOT_PSE:
            if (createHandoverRequest.getAssetHandoverType()
                .equals(VehicleAssetHandoverType.PILOT_PILOT)) {
              throw new PrimeException("Handover request invalid");
            }
            if (createHandoverRequest.getAssetHandoverType()
                .equals(VehicleAssetHandoverType.PILOT_PSE)) {
              throw new PrimeException("Handover request invalid");
            }

            return convertAndSave(createHandoverRequest);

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

          // Returning null here is the only way this method hands control back to createHandOver's
          // next fallback.
          default:
            return null;
        }
      }

      default:
        throw new PrimeException("Unable to validate handover");
    }
    return null;
  }

  /**
   * Subscriber path without the asset service call. It fills in the vehicle number, which the lock
   * key needs, and the from-user, which the from-user check needs, from the stored row before
   * calling through the proxy. A missing row passes nulls through, and the two-argument update
   * then throws on the null old object.
   */
  @Override
  public VehicleAssetHandoverV2 updateHandOverFromSubscriberAux(UpdateHandoverDto updateHandoverDto)
      throws PrimeException {
    log.info("update handover from subscriber {}", updateHandoverDto);
    VehicleAssetHandoverV2 vehicleAssetHandoverV2 = vehicleAssetHandoverRepoV2
        .findByIdAndIsActiveIsTrue(updateHandoverDto.getHandOverId());
    updateHandoverDto.setVehicleNumber(
        vehicleAssetHandoverV2 != null ? vehicleAssetHandoverV2.getVehicleNumber() : null);
    updateHandoverDto.setFromUser(
        vehicleAssetHandoverV2 != null ? userService.getUserDto(vehicleAssetHandoverV2
            .getFromUserId()) : null);
    return getSpringProxy().updateHandOverFromSubscriber(updateHandoverDto, vehicleAssetHandoverV2);
  }

  /**
   * The lock and transaction take effect only when the call comes through the Spring proxy, as
   * updateHandOverFromSubscriberAux arranges. The status in the DTO is applied as given.
   */
  @Override
  @Transactional(rollbackFor = {PrimeException.class, Exception.class})
  @Locks(@Lock(ns = LockNamespace.HANDOVER_UPDATE_EVENT, key = "#{#args[0].vehicleNumber}"))
  public VehicleAssetHandoverV2 updateHandOverFromSubscriber(UpdateHandoverDto updateHandoverDto,
      VehicleAssetHandoverV2 vehicleAssetHandoverV2)
      throws PrimeException {
    vehicleAssetHandoverV2 = updateHandOver(updateHandoverDto, vehicleAssetHandoverV2);
    return vehicleAssetHandoverV2;
  }

  /**
   * Loads the active row and requires that its id matches and that it is not COMPLETED. A
   * completed or missing handover gets the same "No handover found" exception. The asset service
   * then decides the new status, tickets and disputed items.
   */
  private VehicleAssetHandoverV2 updateHandOver(UpdateHandoverDto updateHandoverDto)
      throws PrimeException {

    validatorServiceV2.validateUpdateHandOverDto(updateHandoverDto);

    VehicleAssetHandoverV2 vehicleAssetHandOver =
        vehicleAssetHandoverRepoV2.findByIdAndIsActiveIsTrue(updateHandoverDto.getHandOverId());

    if (null != vehicleAssetHandOver
        && vehicleAssetHandOver.getId().equals(updateHandoverDto.getHandOverId())
        && !vehicleAssetHandOver.getStatus().equals(VehicleAssetHandoverStatus.COMPLETED)) {

      VehicleAssetDto vehicleAssetDto = getStatusFromAsset(updateHandoverDto.getVntId(),
          vehicleAssetHandOver, updateHandoverDto.getVehicleNumber(), updateHandoverDto.getItems());

      log.info("vehicleAssetDto received from asset {}", vehicleAssetDto);

      // Builds new metadata that holds only the tickets from the asset response. The two-argument
      // update stores it in place of the existing metadata string rather than merging with it.
      updateHandoverDto
          .setHandOverMetadata(
              HandoverMetadata.builder().ticketInfoList(vehicleAssetDto.getTicketInfoList())
                  .build());

      updateHandoverDto.setDisputedItemList(vehicleAssetDto.getDisputedItemList());

      // The status the caller sent is overwritten here. An INITIATED row moves to whatever the
      // asset service reports, for example CONFLICT when items are disputed.
      updateHandoverDto.setAssetHandoverStatus(vehicleAssetDto.getHandoverStatus());

      return updateHandOver(updateHandoverDto, vehicleAssetHandOver);
    }

    throw new PrimeException("No handover found on given Id");
  }

  /**
   * Allowed moves are CONFLICT to COMPLETED, and INITIATED to CONFLICT or COMPLETED. Any other
   * current status, including COMPLETED, leaves the allowed set empty, so the update throws.
   * Example: an INITIATED row asked to become CONFLICT passes, and a CONFLICT row asked to become
   * INITIATED throws.
   */
  private VehicleAssetHandoverV2 updateHandOver(UpdateHandoverDto newHandOverObject,
      VehicleAssetHandoverV2 oldHandOverObject) throws PrimeException {

    if (oldHandOverObject == null) {
      throw new PrimeException("old handover object is null!! Cannot update!");
    }

    Set<VehicleAssetHandoverStatus> allowedStates = new HashSet<>();

    // The switch has no default branch, so unlisted statuses leave the allowed set empty, and a
    // null requested status also fails the contains check.
    switch (oldHandOverObject.getStatus()) {

      case CONFLICT:
        allowedStates.add(VehicleAssetHandoverStatus.COMPLETED);
        break;

      case INITIATED:
        allowedStates.addAll(Arrays
            .asList(VehicleAssetHandoverStatus.CONFLICT, VehicleAssetHandoverStatus.COMPLETED));
        break;
    }

    if (!allowedStates.contains(newHandOverObject.getAssetHandoverStatus())) {
      throw new PrimeException("unacceptable state for updating handOver status!!");
    }

    // Only the newest CONFLICT on the vehicle is checked. It must be the row being updated, so a
    // second conflict cannot advance while another conflict is open.
    VehicleAssetHandoverV2 conflictHandover = vehicleAssetHandoverRepoV2
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            newHandOverObject.getVehicleNumber(), VehicleAssetHandoverStatus.CONFLICT);
    if (conflictHandover != null && !conflictHandover.getId().equals(oldHandOverObject.getId())) {
      throw new PrimeException("Please resolve pending completed handover!!");
    }

    VehicleAssetHandoverV2 latestCompletedHandover = vehicleAssetHandoverRepoV2
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            newHandOverObject.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);
    // The DTO's from-user must be the current holder. Example: the newest completed handover went
    // to user 7 and the DTO's from-user is 8, so the update throws. The check is skipped when the
    // vehicle has no completed handover.
    if (latestCompletedHandover != null && !latestCompletedHandover.getToUserId()
        .equals(newHandOverObject.getFromUser().getId())) {
      throw new PrimeException("previous user unavailable on this handover");
    }

    // Items are saved only when some are given, together with the disputed list, so an update
    // without items leaves the stored item rows unchanged.
    if (!CollectionUtils.isEmpty(newHandOverObject.getItems())) {
      handOverItemServiceV2.createAndSaveItemsList(newHandOverObject.getHandOverId(),
          newHandOverObject
              .getItems(), newHandOverObject.getDisputedItemList());
    }

    /**
     * store metadata
     */
    try {
      // A Jackson serialisation failure is an IOException. It is logged and the status change is
      // still saved, only without the new metadata.
      if (newHandOverObject.getHandOverMetadata() != null) {
        oldHandOverObject
            .setMetaData(objectMapper.writeValueAsString(newHandOverObject.getHandOverMetadata()));
      }
    } catch (IOException e) {
      log.info("Undefined ticket information: {}", e);
    }

    // Status is set last, after every check and the item save, and one save persists the status
    // and metadata together.
    oldHandOverObject.setStatus(newHandOverObject.getAssetHandoverStatus());

    return save(oldHandOverObject);
  }

  /**
   * Builds the asset service request from the stored row's users plus the caller's items. The
   * current node is the requested tracking's node and the next node is the last tracking up to the
   * next pitstop; both get display names. A null tracking response or a null asset reply throws.
   */
  private VehicleAssetDto getStatusFromAsset(Long vntId,
      VehicleAssetHandoverV2 vehicleAssetHandoverV2, String vehicleNumber,
      Map<String, String> items)
      throws PrimeException {

    NextVehicleNodeTrackingsResponse nodeTrackingsResponse = vehicleTrackingTriggerService
        .getNextVehicleTrackingsTillNextPitstopInOrder(vntId);

    if (null == nodeTrackingsResponse) {
      throw new PrimeException("Next vehicle tracking trip relation getting null");
    }

    VehicleAssetRequestDto vehicleAssetRequestDto = VehicleAssetRequestDto.builder()
        .vehicleNumber(vehicleNumber)
        .handoverId(vehicleAssetHandoverV2.getId())
        .fromUser(userService.getUserDto(
            vehicleAssetHandoverV2.getFromUserId())).toUser(
            userService.getUserDto(vehicleAssetHandoverV2.getToUserId()))
        .items(items)
        .build();

    // Each node is optional: when a tracking or its node is missing, the request field stays unset
    // and the request is still sent.
    if (null != nodeTrackingsResponse.getRequestTracking() && null != nodeTrackingsResponse
        .getRequestTracking().getNode()) {
      NodeDto node = nodeTrackingsResponse.getRequestTracking().getNode();
      node.setDisplayName(
          primeNodeService.getDisplayStringFromTypeAndId(node.getNodeType(), node.getNodeId()));
      vehicleAssetRequestDto.setCurrentNode(node);
    }

    // Uses the last element of the next-trackings list. With three trackings the element at index
    // 2 supplies the next node.
    if (!CollectionUtils.isEmpty(nodeTrackingsResponse.getNextTrackings()) && null != nodeTrackingsResponse
        .getNextTrackings().get(nodeTrackingsResponse.getNextTrackings().size() - 1).getNode()) {
      NodeDto node = nodeTrackingsResponse.getNextTrackings()
          .get(nodeTrackingsResponse.getNextTrackings().size() - 1).getNode();
      node.setDisplayName(
          primeNodeService.getDisplayStringFromTypeAndId(node.getNodeType(), node.getNodeId()));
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
   * Compares each user's role string with the PILOT role value. Non-pilot to pilot gives
   * PSE_PILOT, pilot to non-pilot gives PILOT_PSE, and pilot to pilot gives PILOT_PILOT. Two
   * non-pilots throw, because no type covers that pair.
   */
  private VehicleAssetHandoverType getVehicleAssetHandoverType(User fromUser, User toUser)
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
   * Picks one panel view for a vnt and vehicle. Conflicts come first. Then, if the vehicle has
   * arrived at this pitstop and has not reached the last tracking, there is an outgoing-pilot view
   * or, without an outgoing pilot, a non-pilot view. Completed views come next, and null is
   * returned when nothing matches.
   */
  @Override
  public PrimePanelHandOverDtoV2 getHandOverDetailsByVntId(Long vntId, String vehicleNumber)
      throws PrimeException {

    Map<VehicleAssetHandoverStatus, List<VehicleAssetHandoverV2>> handoverStatusListMap;

    final String marker = "HANDOVER:[Prime panel view]";
    log.info(marker + "Request for {} {}", vntId, vehicleNumber);

    // Groups this vnt's handovers by status, each list newest first, so get(0) below is always the
    // newest handover of that status at this vnt. The map has no key for a status that has no
    // rows.
    handoverStatusListMap = getVehicleAssetHandoverStatusListMap(vntId);

    /**
     * If any conflict exist on vehicle corresponding to this vnt, return that at any cost
     */
    VehicleAssetHandoverV2 conflictHandOverOnThisVehicle =
        vehicleAssetHandoverRepoV2
            .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
                vehicleNumber, VehicleAssetHandoverStatus.CONFLICT);

    log.info(marker + "Conflict handovers on {} {}", vehicleNumber, conflictHandOverOnThisVehicle);

    VehicleAssetHandoverV2 conflicthandOver = null;
    // A conflict recorded at this vnt takes priority over the vehicle-wide newest conflict; either
    // one is returned as an existing handover with no activity id.
    if (handoverStatusListMap.keySet().contains(VehicleAssetHandoverStatus.CONFLICT)) {
      conflicthandOver = handoverStatusListMap.get(VehicleAssetHandoverStatus.CONFLICT).get(0);
    } else if (conflictHandOverOnThisVehicle != null) {
      conflicthandOver = conflictHandOverOnThisVehicle;
    }

    if (conflicthandOver != null) {
      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null,
          conflicthandOver);
    }

    NextVehicleNodeTrackingsResponse nextVehicleNodeTrackingsResponse =
        vehicleTrackingTriggerService.getNextVehicleTrackingsTillNextPitstopInOrder(vntId);

    // Without the tracking response the arrival window below cannot be evaluated, so the method
    // throws rather than guess.
    if (null == nextVehicleNodeTrackingsResponse) {
      throw new PrimeException("Next nextVehicleNodeTrackingsResponse getting null !");
    }

    VehicleNodeTrackingDto currentVnt = nextVehicleNodeTrackingsResponse.getRequestTracking();
    // The last tracking up to the next pitstop. The vehicle is treated as still at this pitstop
    // while that tracking is absent or has no actual-in timestamp.
    VehicleNodeTrackingDto nextAvailableTracking = nextVehicleNodeTrackingsResponse
        .getLastTracking();

    log.info(marker + " current pitstop's vntId : {},  nextAvailableTracking vntId : {}",
        currentVnt.getId(), nextAvailableTracking != null ? nextAvailableTracking.getId() : null);

    // The session user stands in for the non-pilot side in new views that have no existing holder.
    Long sessionUserId = UserContext.current().getUserId();

    VehicleAssetHandoverV2 lastCompletedHandOverOnVehicle = vehicleAssetHandoverRepoV2
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber, VehicleAssetHandoverStatus.COMPLETED);
    log.info(marker + "Last completed handovers on {} {}", vehicleNumber,
        lastCompletedHandOverOnVehicle);

    /**
     * Outgoing pilot exists on this vnt
     */
    PilotActivity outGoingActivity = activityService.getInOutDrivingActivity(vntId)
        .getOutgoingDrivingActivity();
    // Outgoing-pilot view: the vehicle has arrived at this vnt, has not reached the last tracking,
    // and the vnt has an outgoing driving activity. If none of the sub-cases below returns,
    // control falls past the non-pilot block, which needs no outgoing activity, to the completed
    // views.
    if (currentVnt.getActualInTimestamp() != null && (nextAvailableTracking == null
        || nextAvailableTracking.getActualInTimestamp() == null)
        && outGoingActivity != null) {

      Long outGoingPilotId = outGoingActivity.getPilotId();

      log.info(marker + " ?_PILOT view where outgoing pilotId {}", outGoingActivity);

      /**
       * Case : where pilot has not lastCompletedHandover with him
       */
      if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED)
          && !handoverStatusListMap
          .get(VehicleAssetHandoverStatus.COMPLETED)
          .get(0)
          .getToUserId()
          .equals(outGoingPilotId)) {

        // The newest completed handover at this vnt went to someone other than the outgoing pilot,
        // so a new view is offered from that holder to the outgoing pilot. Example: completed to
        // user 7, outgoing pilot 9, gives a view from 7 to 9.
        VehicleAssetHandoverV2 lastHandOver =
            handoverStatusListMap
                .get(VehicleAssetHandoverStatus.COMPLETED)
                .get(0);

        log.info(marker + " outgoing pilot does not have recent completed handover {}",
            lastHandOver);
        // The helper takes the to-user id before the from-user id, so the outgoing pilot is passed
        // first as the receiver and the holder second as the giver.
        return getPrimePanelHandOverDtoV2ForNewHandOver(vntId, vehicleNumber,
            outGoingActivity.getId(),
            outGoingPilotId, lastHandOver.getToUserId());
      }

      /**
       * Case : where pilot has not lastCompletedHandover with him
       */
      else if (lastCompletedHandOverOnVehicle != null && !lastCompletedHandOverOnVehicle
          .getToUserId()
          .equals(outGoingPilotId)) {

        // Same as the vnt-level case, but uses the vehicle-wide newest completed handover, which
        // covers handovers completed at other vnts.
        log.info(marker + " outgoing pilot does not have last completed handover on vehicle {}",
            lastCompletedHandOverOnVehicle);
        return getPrimePanelHandOverDtoV2ForNewHandOver(vntId, vehicleNumber,
            outGoingActivity.getId(),
            outGoingPilotId, lastCompletedHandOverOnVehicle.getToUserId());
      }

      /**
       * Case : initiated entry exist for him
       */
      else if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.INITIATED)

          && handoverStatusListMap
          .get(VehicleAssetHandoverStatus.INITIATED)
          .get(0)
          .getToUserId()
          .equals(outGoingPilotId)) {

        // An initiated handover at this vnt already names the outgoing pilot as receiver, so that
        // row is shown instead of a new one.
        VehicleAssetHandoverV2 handOver =
            handoverStatusListMap
                .get(VehicleAssetHandoverStatus.INITIATED)
                .get(0);

        log.info(marker + " outgoing pilot does not have last initiated handover of vehicle {}",
            handOver);
        /**
         * return entry details
         */
        return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber,
            outGoingActivity.getId(), handOver);
      }

      /**
       * Base Case : handoverStatusListMap is empty
       */
      else if (CollectionUtils.isEmpty(handoverStatusListMap)) {

        // No handover has ever been linked to this vnt, so a new view is offered from the session
        // user to the outgoing pilot.
        log.info(marker + "base case : Congrats!!  Now you are the part of handover table now");

        /**
         * initial entry against this vnt
         */
        return getPrimePanelHandOverDtoV2ForNewHandOver(vntId, vehicleNumber,
            outGoingActivity.getId(), outGoingPilotId, sessionUserId);
      }
    }

    /**
     * No outgoing pilot on this vnt: PSE view
     */
    if (currentVnt.getActualInTimestamp() != null && (nextAvailableTracking == null
        || nextAvailableTracking.getActualInTimestamp() == null) && outGoingActivity == null) {

      // Non-pilot view with no outgoing pilot: a new view moves the vehicle from a pilot holder to
      // the session user, and an existing initiated row to a non-pilot is shown as it is.
      log.info(marker + " ?_PSE view where session UserId {}", sessionUserId);

      /**
       * ?_PSE does not have lastCompletedHandOver on his name
       */
      if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED) && userService
          .getUserRole(handoverStatusListMap
              .get(VehicleAssetHandoverStatus.COMPLETED)
              .get(0)
              .getToUserId()).equals(UserRole.PILOT)) {

        VehicleAssetHandoverV2 handOver =
            handoverStatusListMap
                .get(VehicleAssetHandoverStatus.COMPLETED)
                .get(0);

        log.info(marker + " ?_PSE does not have recent completed handover {}", handOver);

        // The session user is passed as the to-user and the pilot who holds the vehicle as the
        // from-user.
        return getPrimePanelHandOverDtoV2ForNewHandOver(vntId, vehicleNumber,
            null, sessionUserId, handOver.getToUserId());
      }
      /**
       * last completed handover on vehicle is with a pilot
       */
      else if (lastCompletedHandOverOnVehicle != null && userService
          .getUserRole(lastCompletedHandOverOnVehicle.getToUserId()).equals(UserRole.PILOT)) {

        log.info(marker + " ?_PSE does not have last completed handover {}",
            lastCompletedHandOverOnVehicle);

        return getPrimePanelHandOverDtoV2ForNewHandOver(vntId, vehicleNumber,
            null, sessionUserId, lastCompletedHandOverOnVehicle.getToUserId());
      }

      /**
       * ?_PSE initiated entry already exists
       */
      else if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.INITIATED) && !userService
          .getUserRole(handoverStatusListMap
              .get(VehicleAssetHandoverStatus.INITIATED)
              .get(0)
              .getToUserId()).equals(UserRole.PILOT)) {

        // An initiated handover at this vnt whose receiver is not a pilot is treated as the
        // session-side request that is already open.
        VehicleAssetHandoverV2 handOver =
            handoverStatusListMap
                .get(VehicleAssetHandoverStatus.INITIATED)
                .get(0);

        log.info(marker + " ?_PSE initiated entry is exist {}", handOver);

        return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null, handOver);
      }
    }

    // Completed views: a completed handover to a non-pilot at this vnt with no outgoing pilot, or
    // a vehicle-wide completed handover already with the outgoing pilot, is returned as an
    // existing handover.
    log.info(marker + " Completed_View");

    if (handoverStatusListMap.containsKey(VehicleAssetHandoverStatus.COMPLETED) && !userService
        .getUserRole(handoverStatusListMap
            .get(VehicleAssetHandoverStatus.COMPLETED)
            .get(0)
            .getToUserId()).equals(UserRole.PILOT) && outGoingActivity == null) {

      VehicleAssetHandoverV2 handOver =
          handoverStatusListMap
              .get(VehicleAssetHandoverStatus.COMPLETED)
              .get(0);

      log.info(marker + " handover complete view, outgoing pilot absent {}", handOver);

      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber, null, handOver);
    } else if (lastCompletedHandOverOnVehicle != null && outGoingActivity != null
        && lastCompletedHandOverOnVehicle.getToUserId().equals(outGoingActivity.getPilotId())) {
      log.info(marker + " handover complete view, outgoing pilot present {}",
          lastCompletedHandOverOnVehicle);
      return getPrimePanelHandOverDtoV2ForExistingHandOver(vntId, vehicleNumber,
          outGoingActivity.getId(),
          lastCompletedHandOverOnVehicle);
    }

    // Reached when no branch matched, for example when the vehicle has not arrived at this vnt and
    // has nothing completed that fits; callers receive null.
    log.info("No handover is supposed to happen here. vnt {}", vntId);
    return null;
  }

  /**
   * Collects the handovers linked to the vnt through relation rows, sorts them newest first by
   * created timestamp, then groups them by status. groupingBy keeps encounter order within each
   * group, so the sort carries into every status list.
   */
  private Map<VehicleAssetHandoverStatus, List<VehicleAssetHandoverV2>> getVehicleAssetHandoverStatusListMap(
      Long vntId) {
    List<VntHandoverRelation> relations = vntHandoverRelationService.getRelationsByVntId(vntId);

    List<VehicleAssetHandoverV2> handOversOnThisVnt = getHandOverByIdIn(relations.stream()
        .map(x -> x.getHandoverId()).collect(
            Collectors.toList()));

    handOversOnThisVnt.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp).reversed());
    return handOversOnThisVnt.stream()
        .collect(Collectors.groupingBy(VehicleAssetHandoverV2::getStatus));
  }

  /**
   * An existing view carries the stored row, the users resolved from its ids, the ticket chosen
   * from its metadata and the item-to-marked-status map for its id.
   */
  private PrimePanelHandOverDtoV2 getPrimePanelHandOverDtoV2ForExistingHandOver(Long vntId,
      String vehicleNumber, Long activityId, VehicleAssetHandoverV2 handOverV2) {

    return new PrimePanelHandOverDtoV2(vntId, userService.getUserDto(handOverV2.getFromUserId()),
        userService.getUserDto(handOverV2.getToUserId()), activityId,
        vehicleNumber, handOverV2, getTicketInfoFromHandOver(handOverV2),
        handOverItemServiceV2.getItemToMarkedStatusMap(handOverV2.getId()));
  }

  /**
   * Note the parameter order: the to-user id comes before the from-user id, while the DTO
   * constructor takes the from-user first. A new view has no stored row, ticket or items, so those
   * are null.
   */
  private PrimePanelHandOverDtoV2 getPrimePanelHandOverDtoV2ForNewHandOver(Long vntId,
      String vehicleNumber, Long outGoingActivityId, Long toUserId, Long fromUserId) {
    return new PrimePanelHandOverDtoV2(vntId, userService.getUserDto(fromUserId),
        userService.getUserDto(toUserId), outGoingActivityId,
        vehicleNumber, null, null, null);
  }

  /**
   * Returns a ticket only for a CONFLICT handover that has metadata. Tickets are grouped by type
   * and the first stored MISSED_ASSET ticket is returned, else the first VERIFY_TOOLS ticket.
   * Every other case, including a parse failure, which is only logged, returns null.
   */
  private TicketInfo getTicketInfoFromHandOver(VehicleAssetHandoverV2 handOverV2) {
    TicketInfo retVal = null;
    try {
      log.info("P2PV2: handover information handOverV2 {}", handOverV2);

      if (handOverV2 != null && handOverV2.getMetaData() != null && VehicleAssetHandoverStatus.CONFLICT
          .equals(handOverV2.getStatus())) {
        HandoverMetadata metadata =
            objectMapper.readValue(handOverV2.getMetaData(), HandoverMetadata.class);

        log.info("P2PV2: inside conflict metadata information metadata {}", metadata);

        if (null != metadata && !CollectionUtils.isEmpty(metadata.getTicketInfoList())) {
          Map<String, List<TicketInfo>> ticketTypeToListMap = metadata.getTicketInfoList().stream()
              .collect(Collectors.groupingBy(x -> x.getTicketType()));

          log.info("P2PV2: inside metadata ticket list ticketTypeToListMap {}",
              ticketTypeToListMap);

          if (ticketTypeToListMap.containsKey(MISSED_ASSET)) {
            return ticketTypeToListMap.get(MISSED_ASSET).get(0);
          } else if (ticketTypeToListMap.containsKey(VERIFY_TOOLS)) {
            log.info("P2PV2: inside verify tools ticketTypeToListMap {}", ticketTypeToListMap);
            return ticketTypeToListMap.get(VERIFY_TOOLS).get(0);
          }
        }
      }
    } catch (IOException e) {
      log.error("error fetching ticket Info from handOver {}", handOverV2.getId());
    }
    log.info("P2PV2: return value of tickets retVal {}", retVal);
    return retVal;
  }

  /**
   * Returns null, not an empty map, both for a null id and for a handover with no marked items, so
   * callers must check for null.
   */
  @Override
  public Map<String, String> getMarkedItemsStatusMap(Long handoverId) {

    Map<String, String> retVal = null;
    if (null != handoverId) {
      Map<String, String> items = handOverItemServiceV2.getItemToMarkedStatusMap(handoverId);
      if (!CollectionUtils.isEmpty(items)) {
        retVal = items;
      }
    }
    return retVal;
  }

  /**
   * When handover is disabled for the vehicle, cash closure is always allowed. It is refused when
   * the same pilot is incoming and outgoing, or when the holder of the newest completed handover
   * is among the pilots arriving at this vnt. Example: completed to pilot 7 and 7 is incoming, so
   * false is returned.
   */
  @Override
  public Boolean isCashClosureAllowedOnVnt(Long vntId, String vehicleNumber) {

    if (!isHandoverEnabled(vehicleNumber)) {
      return Boolean.TRUE;
    }

    InOutDrivingActivityDto inOutDrivingActivity = activityService.getInOutDrivingActivity(vntId);

    PilotActivity incomingActivity = inOutDrivingActivity.getIncomingDrivingActivity();
    PilotActivity outGoingActivity = inOutDrivingActivity.getOutgoingDrivingActivity();

    /**
     * case: same pilot is both incoming and outgoing on this vnt, cash closure not allowed
     */
    if (incomingActivity != null && outGoingActivity != null && incomingActivity.getPilotId()
        .equals(outGoingActivity.getPilotId())) {
      return Boolean.FALSE;
    }

    VehicleAssetHandoverV2 completedHandOver =
        vehicleAssetHandoverRepoV2.findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            vehicleNumber, VehicleAssetHandoverStatus.COMPLETED);

    if (completedHandOver != null) {
      List<PilotActivity> incomingPilotsOnVnt = activityService.getIncomingPilotsOnVnt(vntId);
      Optional<PilotActivity> incominghandoverPilot = incomingPilotsOnVnt.stream()
          .filter(x -> x.getPilotId().equals(completedHandOver.getToUserId()))
          .findFirst();

      return !incominghandoverPilot.isPresent();
    }

    return Boolean.TRUE;
  }

  /**
   * The seal number is encrypted with the seal-number key before the asset map leaves this
   * service; a null map or a null seal number is returned unchanged.
   */
  @Override
  public HandOverItemsData getAllAssetMap(String vehicleNumber) throws PrimeException {
    HandOverItemsData handOverItemsData = pilotAssetTrackingApiService
        .getAllAssetMap(vehicleNumber);

    if (handOverItemsData != null && handOverItemsData.getSealNumber() != null) {
      String encryptedSealNumber = EncryptDecrypt.encrypt(
          EncryptDecrypt.getSealNumberEncryptionKeyGenerator(),
          handOverItemsData.getSealNumber());
      handOverItemsData.setSealNumber(encryptedSealNumber);
    }
    return handOverItemsData;
  }

  @Override
  public List<VehicleAssetHandoverV2> getHandOverByIdIn(List<Long> handOverIds) {
    return vehicleAssetHandoverRepoV2.findByIdInAndIsActiveIsTrue(handOverIds);
  }

  /**
   * Dispatches on activity status: a PLANNED activity is a pilot about to start, so it gets the
   * outgoing view; an IN_PROGRESS activity is a pilot about to end, so it gets the incoming view.
   * A PrimeException from the outgoing view is logged and turned into null.
   */
  @Override
  public PilotAppHandoverActionDtoV2 getHandOverDetailsByActivityId(PilotActivity activity,
      Long vntId) {

    if (activity == null) {
      log.error("Get Handover details failed, activity is null!!");
      return null;
    }

    switch (activity.getActivityStatus()) {

      case PLANNED: {

        // The pilot role comes from the activity plan map; a missing entry passes a null role,
        // which the outgoing view does not treat as DRY_RUN.
        Map<Long, PilotRole> activityIdToPilotRoleMap = activityPlanService
            .getActivityIdToPilotRoleMap(Arrays.asList(activity.getId()));
        try {
          return getHandOverDetailsForOutGoingActivity(activity,
              activityIdToPilotRoleMap.get(activity.getId()), vntId);
        } catch (PrimeException e) {
          log.error("exception fetching handover details  for outgoing activity :  {}, message : {}",
              activity.getId(),
              e.getMessage());
          return null;
        }
      }

      case IN_PROGRESS:
        return getHandOverDetailsForIncomingActivity(activity);

      default:
        log.info("no handover is supposed to happen for activity id {}", activity.getId());
        return null;
    }
  }

  /**
   * Asks the incoming pilot for an end-of-activity handover only while that pilot still holds the
   * vehicle and has started no CONFLICT or INITIATED handover from himself. Null means the normal
   * activity-end screen.
   */
  private PilotAppHandoverActionDtoV2 getHandOverDetailsForIncomingActivity(
      PilotActivity incomingActivity) {

    log.info("get handover details for incoming activity {}", incomingActivity);

    PilotAppHandoverActionDtoV2 pilotAppHandoverActionDtoV2 = new PilotAppHandoverActionDtoV2();

    VehicleAssetHandoverV2 latestCompletedhandOver = vehicleAssetHandoverRepoV2
        .findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            incomingActivity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);

    log.info("last completed handover {}", latestCompletedhandOver);

    if (latestCompletedhandOver != null && latestCompletedhandOver.getToUserId()
        .equals(incomingActivity.getPilotId())) {

      List<VehicleAssetHandoverV2> handOverInitiatedFromThisPilot =
          vehicleAssetHandoverRepoV2.
              findByVehicleNumberAndStatusInAndFromUserIdAndIsActiveIsTrue(
                  incomingActivity.getVehicleNumber(),
                  Arrays.asList(VehicleAssetHandoverStatus.CONFLICT,
                      VehicleAssetHandoverStatus.INITIATED),
                  incomingActivity.getPilotId());

      if (CollectionUtils.isEmpty(handOverInitiatedFromThisPilot)) {

        log.info("You cannot end activity because handover is with you. activity id {}, handOver {}",
            incomingActivity.getId(), latestCompletedhandOver);

        // The highest-sequence plan gives the tracking where this activity ends; the plans
        // returned for that tracking identify the activities that start there.
        PilotActivityPlan maxSequencePlan = activityPlanService.
            getMaxSequencePlanForActivityId(incomingActivity.getId());

        List<PilotActivityPlan> outGoingPlans = activityPlanService.
            getActivityPlansForTrackingIdAndStopSeq0(maxSequencePlan.getVehicleNodeTrackingId());

        // Dry-run plans are skipped and only the first activity flagged as the driving pilot is
        // taken as the receiver.
        Optional<PilotActivity> outGoingActivity = activityService.getByIdList(
            outGoingPlans.stream().filter(x -> !PilotRole.DRY_RUN.equals(x.getPilotRole())).map(
                x -> x.getPilotActivityId()).collect(Collectors.toList())).stream()
            .filter(x -> x.getDrivingPilot()).findFirst();

        log.info("outgoing activity {}", outGoingActivity.isPresent() ? outGoingActivity : null);

        // QR check and a to-user are set only when that outgoing activity is starting recently;
        // otherwise the pilot still gets the end-handover action but without a receiver.
        if (outGoingActivity.isPresent() && allocationPipelineService
            .isActivityStartingRecently(outGoingActivity.get())) {
          log.info("show qr code is true {}", incomingActivity);
          pilotAppHandoverActionDtoV2.setToUser(userService.getUserDto(outGoingActivity.get()
              .getPilotId()));
          pilotAppHandoverActionDtoV2.setActionType(
              PilotDutyActionType.ACTIVITY_END_HANDOVER);
          pilotAppHandoverActionDtoV2.setQrCheck(true);
          return pilotAppHandoverActionDtoV2;
        }
        log.info("take help from pse {}", incomingActivity);
        pilotAppHandoverActionDtoV2.setActionType(PilotDutyActionType.ACTIVITY_END_HANDOVER);
        return pilotAppHandoverActionDtoV2;
      }
      log.info("show actvity end screen... handoverIntiated from this pilot is true {}",
          incomingActivity);
      return null;
    }
    log.info("show activity end screen {}", incomingActivity);
    return null;
  }

  /**
   * Decides the start-of-activity action in order: device, role and vehicle checks, then conflict,
   * completed-to-self, initiated-to-self, no completed handover, and finally a handover from the
   * current holder. Null means no handover is needed, either because of a guard or because the
   * pilot already holds the vehicle.
   */
  private PilotAppHandoverActionDtoV2 getHandOverDetailsForOutGoingActivity(
      PilotActivity activity, PilotRole pilotRole, Long vntId) throws PrimeException {

    PilotAppHandoverActionDtoV2 pilotAppHandoverActionDtoV2 = new PilotAppHandoverActionDtoV2();

    if (!pilotDeviceService.isPilotOnP2PEnabledDevice(activity.getPilotId())) {
      return null;
    }

    if (pilotRole == PilotRole.DRY_RUN) {
      return null;
    }

    if (activity.getVehicleNumber() == null) {
      return null;
    }

    VehicleAssetHandoverV2 latestHandOver =
        vehicleAssetHandoverRepoV2.findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            activity.getVehicleNumber(), VehicleAssetHandoverStatus.CONFLICT);

    // Any conflict on the vehicle blocks a plain start. A conflict naming this pilot is returned
    // with its id and status; a conflict naming someone else only gets a PSE_PILOT start action.
    if (latestHandOver != null) {
      if (latestHandOver.getToUserId()
          .equals(activity.getPilotId())) {
        log.error("existing conflict with query outgoing pilot {} on vehicle {}, handOver {}",
            activity.getPilotId(),
            activity.getVehicleNumber(), latestHandOver);
        pilotAppHandoverActionDtoV2.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
        pilotAppHandoverActionDtoV2.setHandoverStatus(VehicleAssetHandoverStatus.CONFLICT);
        pilotAppHandoverActionDtoV2.setHandoverId(latestHandOver.getId());
        pilotAppHandoverActionDtoV2.setHandoverType(latestHandOver.getHandoverType());
        return pilotAppHandoverActionDtoV2;
      }
      log.info("show start change over, conflict with not this pilot ... but on vehicle {},activity id {}",
          latestHandOver.getVehicleNumber(), activity.getId());
      pilotAppHandoverActionDtoV2.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
      pilotAppHandoverActionDtoV2.setHandoverType(VehicleAssetHandoverType.PSE_PILOT);
      return pilotAppHandoverActionDtoV2;
    }

    VehicleAssetHandoverV2 latestCompletedHandOver =
        vehicleAssetHandoverRepoV2.findTop1ByVehicleNumberAndStatusAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            activity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);

    if (null != latestCompletedHandOver && activity.getPilotId()
        .equals(latestCompletedHandOver.getToUserId())) {
      log.info("Latest completed handover is with same pilot as requested!!, activity Id {}, handOver {}",
          activity.getId(), latestCompletedHandOver);
      log.info("show trip start!!!! activity id {}", activity.getId());
      return null;
    }

    // Looks only for an initiated handover that names this pilot as receiver, so initiated rows
    // for other pilots are ignored.
    latestHandOver =
        vehicleAssetHandoverRepoV2.findTop1ByVehicleNumberAndStatusAndToUserIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            activity.getVehicleNumber(), VehicleAssetHandoverStatus.INITIATED,
            activity.getPilotId());

    if (latestHandOver != null) {
      log.info("Initiated handOver found for activity {}, handover {}", activity.getId(),
          latestHandOver);
      log.info("show start vehicle check!!!! activity id {}", activity.getId());
      pilotAppHandoverActionDtoV2.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
      pilotAppHandoverActionDtoV2.setHandoverStatus(latestHandOver.getStatus());
      pilotAppHandoverActionDtoV2.setHandoverId(latestHandOver.getId());
      pilotAppHandoverActionDtoV2.setHandoverType(latestHandOver.getHandoverType());
      return pilotAppHandoverActionDtoV2;
    }

    // A vehicle that has never completed a handover can only be given to a pilot by a non-pilot,
    // matching the creation rule for a first handover.
    if (latestCompletedHandOver == null) {
      log.info("show start change over, scan QR!!!! activity id {}", activity.getId());
      pilotAppHandoverActionDtoV2.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
      pilotAppHandoverActionDtoV2.setHandoverType(VehicleAssetHandoverType.PSE_PILOT);
      return pilotAppHandoverActionDtoV2;
    }

    log.info("show start change over, scan QR from incoming pilot!! activity id {}",
        activity.getId());

    List<PilotActivity> incomingPilotActivities = activityService.getIncomingPilotsOnVnt(vntId);

    Optional<PilotActivity> incomingPilotWithHandover = incomingPilotActivities.stream()
        .filter(x -> x.getPilotId().equals(latestCompletedHandOver.getToUserId())).findFirst();

    log.info("incoming activity with handover {}", incomingPilotWithHandover.isPresent()
        ? incomingPilotWithHandover.get() : null);

    // The holder to hand over from is the to-user of the newest completed handover.
    User fromUser = userService.findById(latestCompletedHandOver.getToUserId());

    // The QR check is set when the holder is an in-progress pilot arriving at this vnt, or when
    // the holder's user type is PSE. Example: holder 7 is incoming and IN_PROGRESS, so the QR
    // check is set and 7 becomes the from-user.
    if ((incomingPilotWithHandover.isPresent() && incomingPilotWithHandover.get().getActivityStatus()
        .equals(ActivityStatus.IN_PROGRESS)) || userService.getUserDto(latestCompletedHandOver.getToUserId()).getUserType().equals(UserRole.PSE)) {

      log.info("show start change over, scan QR true!! activity id {}", activity.getId());

      pilotAppHandoverActionDtoV2.setFromUser(new UserDto(fromUser));
      pilotAppHandoverActionDtoV2.setQrCheck(true);
    }
    pilotAppHandoverActionDtoV2.setActionType(PilotDutyActionType.ACTIVITY_START_HANDOVER);
    // The type comes from the holder's and this pilot's roles, so a non-pilot holder yields
    // PSE_PILOT and a pilot holder yields PILOT_PILOT.
    pilotAppHandoverActionDtoV2.setHandoverType(
        getVehicleAssetHandoverType(fromUser, userService.findById(activity.getPilotId())));

    return pilotAppHandoverActionDtoV2;
  }

  /**
   * True when the vehicle has no completed handover, or when this vnt is the one where the last
   * completed handover was recorded, or when that vnt comes before this one in trip order.
   * Example: completed at vnt 10 and asked at vnt 12 that follows it, so true.
   */
  @Override
  public Boolean isHandOverAllowedOnThisVehicleGivenVntId(String vehicleNumber, Long vntId) throws PrimeException {
    if (null == vntId) {
      throw new PrimeException("VntId getting null");
    }

    VehicleAssetHandoverV2 lastCompletedHandover = getLastCompletedHandOver(vehicleNumber);

    if (null == lastCompletedHandover) {
      return true;
    }

    VntHandoverRelation vntHandoverRelation = vntHandoverRelationService.getVntHandoverRelationByHandoverId(lastCompletedHandover.getId());

    if (vntId.equals(vntHandoverRelation.getVehicleNodeTrackingId())) {
      return true;
    }

    return vehicleTrackingTriggerService.isOrderOfFromVntIdLessThanToVntId(vntHandoverRelation.getVehicleNodeTrackingId(), vntId);
  }

  /**
   * The row is saved first because the relation needs the generated handover id; the relation then
   * links that id to the request's activity and vnt, which later vnt-based lookups depend on.
   */
  private VehicleAssetHandoverV2 convertAndSave(CreateHandoverDtoV2 createHandoverRequest) {
    VehicleAssetHandoverV2 v = save(
        VehicleAssetHandoverV2
            .convertToVehicleAssetHandOverModel(createHandoverRequest));
    vntHandoverRelationService
        .createAndSaveHandoverRelation(v.getId(), createHandoverRequest.getActivityId(),
            createHandoverRequest.getVntId());
    return v;
  }

  private VehicleAssetHandoverV2 save(VehicleAssetHandoverV2 vehicleAssetHandover) {
    return vehicleAssetHandoverRepoV2.save(vehicleAssetHandover);
  }

  /**
   * Action types other than the two handover actions always report false.
   */
  @Override
  public boolean checkIfHandoverCompleted(PilotActivity activity, PilotDutyActionType actionType) {

    switch (actionType) {

      case ACTIVITY_END_HANDOVER:
        return isIncomingPilotHandoverCompleted(activity);

      case ACTIVITY_START_HANDOVER:
        return isOutgoingPilotHandoverCompleted(activity);
    }
    return false;
  }

  /**
   * The incoming side is unfinished only when this pilot still holds the vehicle and the activity
   * ends at a PITSTOP node. Ending at any other node type counts as completed even while the pilot
   * holds the assets.
   */
  private boolean isIncomingPilotHandoverCompleted(PilotActivity activity) {

    VehicleAssetHandoverV2 completedHandover = getLatestHandoverOnStatus(
        activity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);

    if (completedHandover != null && completedHandover.getToUserId()
        .equals(activity.getPilotId()) && NodeType.PITSTOP.equals(activity.getEndNodeType())) {
      return false;
    }

    return true;
  }

  /**
   * Conflict is checked first, so a pilot named on an open conflict is not done even if he is also
   * the latest completed receiver. Holding the newest completed handover is the only way to return
   * true.
   */
  private boolean isOutgoingPilotHandoverCompleted(PilotActivity activity) {
    /**
     * 1. conflict
     * 2. completed
     */

    VehicleAssetHandoverV2 conflictHandover = getLatestHandoverOnStatus(activity.getVehicleNumber(),
        VehicleAssetHandoverStatus.CONFLICT);

    if (conflictHandover != null && conflictHandover.getToUserId().equals(activity.getPilotId())) {
      return false;
    }

    VehicleAssetHandoverV2 completedHandover = getLatestHandoverOnStatus(
        activity.getVehicleNumber(), VehicleAssetHandoverStatus.COMPLETED);

    if (completedHandover != null && completedHandover.getToUserId()
        .equals(activity.getPilotId())) {
      return true;
    }

    return false;
  }

  /**
   * After the device, plan, role and vehicle guards, an activity that has both started and ended
   * is eligible regardless of the feature flag; anything else depends on isHandoverEnabled for the
   * vehicle.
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

    PilotRole pilotRole = pilotActivityPlan.get(0).getPilotRole();

    if (pilotRole == PilotRole.DRY_RUN) {
      return false;
    }

    if (activity.getVehicleNumber() == null) {
      return false;
    }

    /**
     * Activity already started and ended
     */
    if (activityActionValidation.checkHasStarted(activity) && activityActionValidation
        .checkHasEnded(activity)) {
      return true;
    }

    return isHandoverEnabled(activity.getVehicleNumber());
  }

  @Override
  public ActivityAssetStatus hasAssets(PilotActivity activity,
      List<PilotActivityPlan> pilotActivityPlanList, Long userIdResponsibleForChange) {

    // When both property checks are off, NO_ASSETS is returned at once unless the change is made
    // by the system user, whose changes always go through the full check.
    if (!primePropertyService.getBoolean(PrimePropertyName.ENABLE_ASSET_HOLD_CHECK, false)
        && !primePropertyService.getBoolean(PrimePropertyName.ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE,
        false) && !userIdResponsibleForChange.equals(Constants.SYSTEM_USER)) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    if (null == activity) {
      return ActivityAssetStatus.NO_ASSETS;
    }

    // Plans are loaded from the store only when the caller passed none; if there are still none,
    // nothing can be checked.
    if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
      pilotActivityPlanList = activityPlanService
          .findAllActivePlanByPilotActivityId(activity.getId());
    }

    if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
      return ActivityAssetStatus.NO_ASSETS;
    }
    Long vehicleNodeTrackingId = null;
    // A planned activity is checked at its first plan's tracking and an in-progress one at its
    // last plan's tracking; any other status leaves the id null, which getPilotAssetStatus answers
    // with NO_ASSETS.
    if (activity.getActivityStatus() == ActivityStatus.PLANNED) {
      vehicleNodeTrackingId = pilotActivityPlanList.get(0).getVehicleNodeTrackingId();
    } else if (activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
      vehicleNodeTrackingId = pilotActivityPlanList
          .get(pilotActivityPlanList.size() - 1).getVehicleNodeTrackingId();
    }
    return getPilotAssetStatus(activity, vehicleNodeTrackingId,
        pilotActivityPlanList.get(0).getPilotRole());
  }

  /**
   * Combines two independent flags. The trip advance counts only when the property is on and no
   * advance is pending for the tracking. Vehicle assets count when a PLANNED or IN_PROGRESS
   * activity's pilot holds the newest completed handover. Example: advance paid and pilot holds
   * the vehicle gives TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN.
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
    if (primePropertyService.getBoolean(PrimePropertyName.ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE, false)) {
      tripAdvanceGiven = !vehicleTrackingTriggerService
          .isAdvancePendingForTrackingId(vehicleNodeTrackingId);
    }

    boolean vehicleAssetsGiven = false;

    if (activity.getActivityStatus() == ActivityStatus.PLANNED) {
      VehicleAssetHandoverV2 completedHandOver = getLastCompletedHandOver(
          activity.getVehicleNumber());
      if (completedHandOver != null && completedHandOver.getToUserId()
          .equals(activity.getPilotId())) {
        vehicleAssetsGiven = true;
      }
    } else if (activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
      VehicleAssetHandoverV2 completedHandOver = getLastCompletedHandOver(
          activity.getVehicleNumber());
      if (completedHandOver != null && completedHandOver.getToUserId()
          .equals(activity.getPilotId())) {
        vehicleAssetsGiven = true;
      }
    }

    log.info("P2P Handover::hasAssets.input:: Pilot Activity {} :: VNT_ID {} :: ", activity.getId(),
        vehicleNodeTrackingId);
    log.info("P2P Handover::hasAssets.output::{}", vehicleAssetsGiven);
    log.info("P2P Handover::tripAdvance.output::{}", tripAdvanceGiven);

    if (vehicleAssetsGiven && tripAdvanceGiven) {
      return ActivityAssetStatus.TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN;
    } else if (vehicleAssetsGiven) {
      return ActivityAssetStatus.VEHICLE_ASSETS_GIVEN;
    } else if (tripAdvanceGiven) {
      return ActivityAssetStatus.TRIP_ADVANCE_GIVEN;
    }
    return ActivityAssetStatus.NO_ASSETS;
  }

  /**
   * Returns true or throws, never false. A null tracking response allows the handover. The next
   * pitstop is the first later PITSTOP tracking whose node differs from the current one.
   */
  @Override
  public boolean isP2PInitiationAllowedAtVnt(Long vehicleNodeTrackingId,
      boolean escapeVehicleInCheck)
      throws InvalidActionException {
    NextVehicleNodeTrackingsResponse nextVehicleNodeTrackingsResponse =
        vehicleTrackingTriggerService.getNextVehicleTrackingsTillNextPitstopInOrder(
            vehicleNodeTrackingId);

    if (null != nextVehicleNodeTrackingsResponse) {

      VehicleNodeTrackingDto currentPitstop = nextVehicleNodeTrackingsResponse.getRequestTracking();
      VehicleNodeTrackingDto nextPitstop = null;

      for (VehicleNodeTrackingDto vehicleNodeTrackingDto : nextVehicleNodeTrackingsResponse
          .getNextTrackings()) {
        if (vehicleNodeTrackingDto.getNodeType() == NodeType.PITSTOP && (null == currentPitstop
            || !currentPitstop.getNodeId().equals(vehicleNodeTrackingDto.getNodeId()))) {
          nextPitstop = vehicleNodeTrackingDto;
          break;
        }
      }

      // Order of checks: without a current tracking the vehicle counts as out of the pitstop;
      // reaching the next pitstop fails first; a vehicle not yet at the current pitstop fails; an
      // arrived vehicle passes when the escape flag is set, when it has not left, or when the
      // chronos service reports it still near the pitstop.
      if (null != currentPitstop) {
        if (null != nextPitstop && nextPitstop.hasReached()) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_REACHED_NEXT_PITSTOP);
        }
        if (currentPitstop.hasReached()) {
          if (escapeVehicleInCheck) {
            return true;
          }
          if (!currentPitstop.hasLeft()) {
            return true;
          } else {
            if (chronosService.isVehicleNearPitstop(currentPitstop.getVehicleNumber(),
                currentPitstop.getNodeId(), currentPitstop.getNodeType())) {
              return true;
            }
            throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_OUT_FROM_PITSTOP);
          }
        }
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_NOT_IN_PITSTOP);
      }
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_VEHICLE_OUT_FROM_PITSTOP);
    }

    return true;
  }

  /**
   * The property is read as a String-to-Boolean map. "P2P" switches handover on; when
   * "CONDITIONAL" is also true, only vehicles mapped to true are enabled. Example: {P2P=true,
   * CONDITIONAL=true, X=true} enables X only, {P2P=true, CONDITIONAL=false} enables every vehicle,
   * and an empty map disables all. A missing flag counts as false.
   */
  @Override
  public boolean isHandoverEnabled(String vehicleNumber) {
    Map<String, Boolean> p2pHandover = primePropertyService.getMapOrDefault(
        PrimePropertyName.ENABLE_P2P_HANDOVER, ":", new HashMap<>(), String.class,
        Boolean.class);
    log.info("P2p flag read from db {} {}", p2pHandover, vehicleNumber);
    if (!CollectionUtils.isEmpty(p2pHandover) && Boolean.TRUE.equals(p2pHandover.get("P2P"))) {
      if (Boolean.TRUE.equals(p2pHandover.get("CONDITIONAL")) && (p2pHandover.get(vehicleNumber) == null || !p2pHandover
          .get(vehicleNumber))) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Runs one repository query per vnt that has relations, so vnts without relations are absent
   * from the result rather than mapped to empty lists.
   */
  @Override
  public Map<Long, List<VehicleAssetHandoverV2>> getVntIdToHandoversMap(List<Long> vntIds) {
    Map<Long, List<VntHandoverRelation>> vntHandoverRelationsMap =
        vntHandoverRelationService.getRelationMapByVntIdIn(vntIds);
    Map<Long, List<VehicleAssetHandoverV2>> vehicleAssetHandOverV2HashMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(vntHandoverRelationsMap)) {
      for (Map.Entry<Long, List<VntHandoverRelation>> entry : vntHandoverRelationsMap.entrySet()) {
        List<Long> handoverIds = entry.getValue().stream().map(x -> x.getHandoverId())
            .collect(Collectors.toList());
        vehicleAssetHandOverV2HashMap
            .put(entry.getKey(),
                vehicleAssetHandoverRepoV2.findByIdInAndIsActiveIsTrue(handoverIds));
      }
    }
    return vehicleAssetHandOverV2HashMap;
  }

  /**
   * Only events with closeHandOver true are acted on. The handover is set to COMPLETED through the
   * subscriber path, which skips the asset service, and pilots are notified only after that call
   * returns. A PrimeException is logged and dropped, and the completion log line is still written.
   */
  @Override
  public void processEvent(HandOverEvent handOverEvent) {

    if (handOverEvent == null) {
      log.error("Handover event is null!!");
      return;
    }
    String email = handOverEvent.getLastUpdatedBy();
    // The context must be set before the update, because later user-context reads depend on it; an
    // unknown email falls back to the system user.
    setUserContext(email);

    log.info("Handover: handOver event received {}", handOverEvent);
    if (Boolean.TRUE.equals(handOverEvent.getCloseHandOver())) {
      try {
        VehicleAssetHandoverV2 vehicleAssetHandoverV2 = updateHandOverFromSubscriberAux(
            new UpdateHandoverDto(handOverEvent.getHandOverId(),
                VehicleAssetHandoverStatus.COMPLETED, null, null, null));

        sendHandoverPilotNotification(vehicleAssetHandoverV2);

      } catch (PrimeException e) {
        log.error("HandOver update From Subscriber failed. handOverId {}, error {}",
            handOverEvent.getHandOverId(), e.getMessage());
      }
      log.info("HandOver update From Subscriber completed. {}", handOverEvent);
    } else {
      log.warn("HandOver update From Subscriber ignore due to false flag {}", handOverEvent);
    }
  }

  /**
   * Uses the first user found for the email; when none is found, the context becomes the system
   * user rather than leaving the previous value in place.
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
   * No lock or proxy call is used here. An IllegalStateException thrown by the metadata update
   * propagates to the caller instead of being logged.
   */
  @Override
  public void processEvent(TicketCreationEvent ticketCreationEvent) {
    if (ticketCreationEvent == null) {
      log.error("TicketCreationEvent event is null!!");
      return;
    }
    String email = ticketCreationEvent.getLastUpdatedBy();
    setUserContext(email);
    log.info("Handover: ticket creation event recieved :  {}", ticketCreationEvent);
    updateHandOverMetaData(ticketCreationEvent);
  }

  @Override
  public List<String> getDisputeItemsList(Long handOverId) {
    return handOverItemServiceV2.getDisputeItemsList(handOverId);
  }

  /**
   * Appends the event's ticket to the stored list and saves. When the stored metadata or its ticket
   * list is null, a new list is built. Parse or write failures are rethrown.
   */
  private void updateHandOverMetaData(TicketCreationEvent ticketCreationEvent) {

    try {
      VehicleAssetHandoverV2 handOverV2 = vehicleAssetHandoverRepoV2
          .findByIdAndIsActiveIsTrue(ticketCreationEvent.getHandOverId());
      if (handOverV2 == null) {
        log.error("update handover meta data failed {}", ticketCreationEvent);
        return;
      }
      HandoverMetadata metadata = null == handOverV2.getMetaData() ? null : objectMapper
          .readValue(handOverV2.getMetaData(), HandoverMetadata.class);

      List<TicketInfo> ticketInfoList = new ArrayList<>();
      HandoverMetadata newMetaData = null;
      // The parsed metadata object is reused, so its other fields are kept. When the metadata or
      // its ticket list is null, the new metadata holds only the ticket list.
      if (metadata != null && metadata.getTicketInfoList() != null) {
        ticketInfoList = metadata.getTicketInfoList();
        newMetaData = metadata;
      }
      ticketInfoList.add(new TicketInfo(ticketCreationEvent.getTicketId(),
          ticketCreationEvent.getTicketUrl(), ticketCreationEvent.getTicketType(),
          ticketCreationEvent.getTicketStatus()));

      if (newMetaData == null) {
        newMetaData = HandoverMetadata.builder().ticketInfoList(ticketInfoList).build();
      }
      handOverV2.setMetaData(objectMapper.writeValueAsString(newMetaData));
      vehicleAssetHandoverRepoV2.save(handOverV2);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to update handover metadata", e);
    }
  }

  /**
   * The notification type follows the status and the recipients follow the type: the receiver for
   * PSE_PILOT, the giver for PILOT_PSE, and both for PILOT_PILOT, so only pilot sides are
   * notified. An empty recipient list or a missing type is logged only.
   */
  @Override
  public void sendHandoverPilotNotification(VehicleAssetHandoverV2 handOverV2) {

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
    }

    switch (handOverV2.getHandoverType()) {

      case PSE_PILOT:
        userList.add(handOverV2.getToUserId());
        break;

      case PILOT_PSE:
        userList.add(handOverV2.getFromUserId());
        break;

      case PILOT_PILOT:
        userList.add(handOverV2.getToUserId());
        userList.add(handOverV2.getFromUserId());
        break;
    }

    if (CollectionUtils.isEmpty(userList) || notificationType == null) {
      log.info("Handover Notification: User/ notificationType not found");
    }

    // One hidden notification is sent per collected user; a PILOT_PILOT handover therefore
    // produces two calls.
    for (Long pilotId : userList) {
      asyncLazyService.sendEmptyHiddenNotifications(pilotId, notificationType);
    }
  }
}
