package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.HandOverEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.TicketCreationEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.VerifyTyreTicketEvent;
import com.dortavik.prime.tracking.pilot.common.dto.handover.BaseHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PilotAppHandoverActionDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PrimePanelHandOverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;

import java.util.List;
import java.util.Map;

/**
 * A vnt id is taken as a String by some methods and as a Long by others, so callers must convert
 * to match each signature.
 */
public interface VehicleAssetHandoverService {

  /**
   * Creates/updates a pilot handover
   *
   * @param updateHandOver DTO to create or update a pilot handover
   * @return created pojo
   * @throws PrimeException
   */
  VehicleAssetHandover createAndUpdateHandOver(UpdateHandoverDto updateHandOver, String serviceName)
      throws PrimeException, InvalidActionException;

  /**
   * Creates a pilot handover from the pilot app
   *
   * @param createHandOver DTO to create a pilot handover
   * @return created pojo
   * @throws PrimeException
   */
  VehicleAssetHandover createHandOverFromPilotApp(BaseHandoverDto createHandOver)
      throws PrimeException, InvalidAccessTokenException;

  /**
   * Creates/updates a pilot handover
   *
   * @param updateHandOver
   * @throws PrimeException
   */
  VehicleAssetHandover updateHandOverFromPilotApp(UpdateHandoverDto updateHandOver)
      throws PrimeException;

  /**
   * Creates/updates a pilot handover coming from the aux subscriber
   *
   * @param updateHandOver
   * @throws PrimeException
   */
  VehicleAssetHandover updateHandOverFromSubscriberAux(UpdateHandoverDto updateHandOver)
      throws PrimeException;

  /**
   * Updates a handover coming from the subscriber, given the last completed handover
   *
   * @param updateHandOver
   * @param lastCompletedHandover
   * @throws PrimeException
   */
  VehicleAssetHandover updateHandOverFromSubscriber(UpdateHandoverDto updateHandOver,
      VehicleAssetHandover lastCompletedHandover) throws PrimeException;

  /**
   * Gets the last completed handover of given vntId
   *
   * @param vntId
   */
  VehicleAssetHandover getLastCompletedHandOver(String vntId);

  /**
   * Updates status and active flag of handovers of given vntIds
   *
   * @param vntIds
   */
  void updateHandOverStatusAndIsActive(List<Long> vntIds);

  /**
   * Tells whether the hand over is allowed on this vnt id or not
   *
   * @param vntId
   * @param userId
   * @throws PrimeException
   */
  Boolean isHandOverAllowedOnThisVehicleGivenVntId(String vntId, Long userId)
      throws PrimeException;

  /**
   * This method returns hand over details for given activity
   *
   * @param pilotActivity
   * @param pilotUserId
   */
  PilotAppHandoverActionDto getHandOverDetailsByActivityId(PilotActivity pilotActivity,
      Long pilotUserId);

  /**
   * Returns handover details for given vntId
   *
   * @param vntId
   */
  PrimePanelHandOverDto getHandOverDetailsByVntId(Long vntId, String appVersion)
      throws PrimeException;

  /**
   * Takes a batch of ids, so several handovers can be fetched in one call.
   */
  List<VehicleAssetHandover> getHandOverByIdIn(List<Long> handoverIds);

  /**
   * This returns a boxed Boolean, unlike the primitive boolean checks below. A caller that unboxes
   * the result has to allow for null.
   */
  Boolean isCashClosureAllowedOnVnt(Long vntId, String pilotPhone);

  HandOverItemsData getAllAssetMap(String vntId) throws PrimeException;

  boolean checkIfHandoverCompleted(PilotActivity pilotActivity,
      List<PilotActivityPlan> activityPlans, PilotDutyActionType pilotDutyActionType);

  /**
   * The answer is a boolean, but InvalidActionException is also declared, so callers must handle
   * both outcomes. forceAllowInternal is passed straight from the caller.
   */
  boolean isP2PInitiationAllowedAtVnt(Long vntId, boolean forceAllowInternal)
      throws InvalidActionException;

  /**
   * Keyed by vehicle number, not by vnt id like the neighbouring checks.
   */
  boolean isHandoverEnabled(String vehicleNo);

  boolean isEligibleForHandover(PilotActivity pilotActivity,
      List<PilotActivityPlan> activityPlans);

  /**
   * Needs the same activity and plan list as the eligibility check, plus the user whose asset
   * status is wanted.
   */
  ActivityAssetStatus hasAssets(PilotActivity pilotActivity,
      List<PilotActivityPlan> activityPlans, Long userId);

  /**
   * This method get ActivityAssetStatus based on pilot's current activity and role
   *
   * @param currentActivity
   * @param userId
   * @param role
   */
  ActivityAssetStatus getPilotAssetStatus(PilotActivity currentActivity, Long userId,
      PilotRole role);

  /**
   * This method gives handover map whose key is vntId
   * and values are corresponding list of handover
   * @param vntIds
   */
  Map<Long, List<VehicleAssetHandover>> getVntIdToHandoversMap(List<Long> vntIds);

  /**
   * processEvent is overloaded, and Java picks the overload at compile time from the declared
   * argument type.
   */
  void processEvent(HandOverEvent handOverEvent);

  void processEvent(TicketCreationEvent ticketCreationEvent);

  /**
   * Creation and closure both take VerifyTyreTicketEvent, so the caller chooses the method by
   * which stage the event belongs to.
   */
  void processVerifyTyreTicketCreationEvent(VerifyTyreTicketEvent ticketCreationEvent);

  void processVerifyTyreTicketClosureEvent(VerifyTyreTicketEvent verifyTyreTicketEvent);

  void sendHandoverPilotNotification(VehicleAssetHandover handover);

  List<String> getDisputeItemsList(Long handoverId);

  /**
   * Also returns a boxed Boolean. It checks one pilot phone against the handover ids already
   * collected for a vnt.
   */
  Boolean isHandoverPilot(String pilotPhone, List<Long> handOverIdsAtSelectedVnt);

  void publishHandoverClosureEventAux(VehicleAssetHandover handOver);

}
