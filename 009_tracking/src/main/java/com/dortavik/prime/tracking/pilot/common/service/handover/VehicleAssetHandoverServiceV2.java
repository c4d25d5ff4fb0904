/*
 * Declares the handover service contract. It has creation and update entry points that take
 * handover DTOs, and lookups keyed by vehicle number, vnt id, activity or handover ids. It also
 * has yes/no checks, asset-status queries and two event handlers. Creation, update and single
 * lookups return the VehicleAssetHandoverV2 entity, while the checks return Boolean or boolean.
 * Many methods declare PrimeException, and some add InvalidActionException or
 * InvalidAccessTokenException.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.HandOverEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.TicketCreationEvent;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.dto.handover.BaseHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PilotAppHandoverActionDtoV2;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PrimePanelHandOverDtoV2;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverV2;

import java.util.List;
import java.util.Map;

public interface VehicleAssetHandoverServiceV2 {

    VehicleAssetHandoverV2 createAndUpdateHandOver(UpdateHandoverDto updateDto) throws PrimeException, InvalidActionException;

    VehicleAssetHandoverV2 createHandOverFromPilotApp(BaseHandoverDto handoverWrapperDto) throws PrimeException, InvalidAccessTokenException;

    VehicleAssetHandoverV2 updateHandOverFromPilotApp(UpdateHandoverDto updateDto) throws PrimeException;

    VehicleAssetHandoverV2 updateHandOverFromSubscriberAux(UpdateHandoverDto updateDto) throws PrimeException;

    /**
     * Takes an existing handover entity alongside the update DTO, unlike
     * updateHandOverFromSubscriberAux, which receives only the DTO.
     */
    VehicleAssetHandoverV2 updateHandOverFromSubscriber(UpdateHandoverDto handover, VehicleAssetHandoverV2 v) throws PrimeException;

    VehicleAssetHandoverV2 getLastCompletedHandOver(String vehicleNumber);

    /**
     * The boxed Boolean return type admits null, so callers that unbox it directly risk a
     * NullPointerException; Boolean.TRUE.equals avoids that.
     */
    Boolean isHandOverAllowedOnThisVehicleGivenVntId(String vehicleNumber, Long vntId) throws PrimeException;

    /**
     * Takes the activity entity itself rather than its id, plus the acting user's id.
     */
    PilotAppHandoverActionDtoV2 getHandOverDetailsByActivityId(PilotActivity activity, Long actorId);

    /**
     * pilotId is a String here, while the other id parameters in this contract are Long.
     */
    PrimePanelHandOverDtoV2 getHandOverDetailsByVntId(Long vntId, String pilotId) throws PrimeException;

    List<VehicleAssetHandoverV2> getHandOverByIdIn(List<Long> ids);

    Boolean isCashClosureAllowedOnVnt(Long vntId, String vehicleNumber);

    HandOverItemsData getAllAssetMap(String vehicleNumber)
            throws PrimeException;

    Map<String, String> getMarkedItemsStatusMap(Long handoverId);

    /**
     * Parameterised by PilotDutyActionType, so one activity can be checked against different duty
     * actions.
     */
    boolean checkIfHandoverCompleted(PilotActivity pilotActivity, PilotDutyActionType actionType);

    boolean isP2PInitiationAllowedAtVnt(Long vntId, boolean isVNTRecordingFunctionality) throws InvalidActionException;

    boolean isHandoverEnabled(String vehicleNumber);

    boolean isEligibleForHandover(PilotActivity pilotActivity, List<PilotActivityPlan> waybillPlans);

    /**
     * Like getPilotAssetStatus below, answers with an ActivityAssetStatus; this one takes a list
     * of plans, the other a PilotRole.
     */
    ActivityAssetStatus hasAssets(PilotActivity pilotActivity, List<PilotActivityPlan> pendingPlans, Long actorId);

    ActivityAssetStatus getPilotAssetStatus(PilotActivity pilotActivity, Long actorId, PilotRole pilotRole);

    /**
     * Groups handovers per vnt id as a map from each Long key to a list.
     */
    Map<Long, List<VehicleAssetHandoverV2>> getVntIdToHandoversMap(List<Long> vntIds);

    /**
     * processEvent is overloaded, so the compile-time type of the argument, HandOverEvent or
     * TicketCreationEvent, selects the method, and a bare null argument would not compile as
     * ambiguous.
     */
    void processEvent(HandOverEvent handOverEvent);

    void processEvent(TicketCreationEvent ticketCreationEvent);

    void sendHandoverPilotNotification(VehicleAssetHandoverV2 handover);

    /**
     * Mirrors the item service method of the same name and signature.
     */
    List<String> getDisputeItemsList(Long handoverId);
}
