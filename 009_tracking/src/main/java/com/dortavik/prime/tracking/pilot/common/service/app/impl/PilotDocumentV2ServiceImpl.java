/*
 * Handles a pilot's document uploads and document submission at a client warehouse during a trip.
 * uploadDocument builds a document name from the type and side, checks whether an active document
 * of that name already exists for the trip and warehouse, and hands the files to the app document
 * service with that re-upload flag. submitDocument first settles which pilot acts. For each
 * requested type it may record a LEFT_CWH trip action at the warehouse's coordinates, send the
 * warehouse's documents to the POD service, and push an action event for vehicle tracking through
 * the pilot's in-progress duty and activity. Both public methods run inside a transaction.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.CWHDocumentUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionV2RequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.UploadDocumentResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTripActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.DocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotCwhDocument;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDocumentV2Service;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotTripActionService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class PilotDocumentV2ServiceImpl implements PilotDocumentV2Service {

  private static final Logger log = LoggerFactory.getLogger(PilotDocumentV2ServiceImpl.class);

  private final PilotAppDocumentService pilotAppDocumentService;

  private final PilotTripActionService pilotTripActionService;

  private final ClientWarehouseService clientWarehouseService;

  private final EventSendingService pilotEventSendingService;

  private final DutyService dutyService;

  private final ActivityService activityService;

  private final VehicleTrackingTriggerService vehicleTrackingTriggerService;

  private final UserService userService;

  @Override
  @Transactional
  public List<UploadDocumentResponse> uploadDocument(
      DocumentType docType,
      ImageSide docSide,
      Long tripId,
      Long vntId,
      Long cwhId,
      List<MultipartFile> documentMultipartList)
      throws PrimeException, InvalidAccessTokenException {
    // Only LR, POD and EWB are handled, and all three share one path; any other type throws
    // PrimeException before anything is stored.
    switch (docType) {
      case LR:
      case POD:
      case EWB:
        String docName = getDocumentName(docType, docSide);
        CWHDocumentUploadDto cwhDocumentUploadDto = new CWHDocumentUploadDto();
        // The flag is true when at least one active document with exactly this name, for example
        // "POD-BACK", already exists for the trip and warehouse.
        cwhDocumentUploadDto.setReUpload(checkWhetherToReUploadDoc(docName, tripId, cwhId));
        cwhDocumentUploadDto.setDocumentMultipartList(documentMultipartList);
        cwhDocumentUploadDto.setDocumentSide(docSide);
        cwhDocumentUploadDto.setName(docName);
        log.info("upload document cwhDocumentUploadDto: {}, vntId: {}, cwhId: {}, tripId: {}",
                cwhDocumentUploadDto, vntId, cwhId, tripId);
        return pilotAppDocumentService.uploadCWHDocumentAux(
            vntId, cwhId, tripId, null, cwhDocumentUploadDto, docType);

      default:
        throw new PrimeException("UploadDocument: Unknown documentType " + docType);
    }
  }

  @Override
  @Transactional
  public Boolean submitDocument(
      List<DocumentType> documentTypes, Long tripId, Long vntId, Long cwhId, Integer appBuildNumber)
      throws PrimeException, InvalidAccessTokenException, InvalidActionException {
    log.info(
        "submit document docType: {}, tripId: {}, vntId: {}, cwhId: {}",
            documentTypes, tripId, vntId, cwhId);
    User pilot = null;
    // userId starts as the caller from the request context. When no build number is given, both
    // pilot and userId switch to the trip's primary line-haul pilot, and a trip without one fails
    // with PrimeException.
    Long userId = UserContext.current().getUserId();
    if (appBuildNumber == null) {
      pilot = userService.getPrimaryPilotForLineHaulTrip(tripId);
      if (null == pilot) {
        throw new PrimeException("Can not find pilot for this trip");
      }
      userId = pilot.getId();
    } else {
      pilot = userService.findById(userId);
    }
    // Types are processed in list order. LR and EWB share a branch, so a list holding both runs
    // that branch twice, and a repeated POD records the trip action twice. An empty list does
    // nothing and still returns TRUE.
    for (DocumentType documentType : documentTypes) {
      switch (documentType) {
        case LR:
        case EWB:
          // Both names are fixed to the FRONT side, so only "LR-FRONT" and "EWB-FRONT" documents
          // count here, whatever side was uploaded.
          String lrDocumentName = getDocumentName(DocumentType.LR, ImageSide.FRONT);
          String ewbDocumentName = getDocumentName(DocumentType.EWB, ImageSide.FRONT);
          List<String> documentNames = new ArrayList<>();
          documentNames.add(lrDocumentName);
          documentNames.add(ewbDocumentName);
          List<PilotCwhDocument> pilotCwhDocumentList =
              pilotAppDocumentService.getDocumentsByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(
                  tripId, cwhId, documentNames);
          // More than one active match is needed, such as one LR-FRONT and one EWB-FRONT. With
          // zero or one match this branch does nothing and raises no error, so the warehouse is
          // not marked as left.
          if (pilotCwhDocumentList.size() > 1) {
            ClientWarehouse cwh = clientWarehouseService.getById(cwhId);
            PilotActionV2RequestDTO pilotActionV2RequestDTO =
                PilotActionV2RequestDTO.builder()
                    .actionType(PilotTripActionType.LEFT_CWH)
                    .nodeId(cwhId)
                    .nodeType(NodeType.CLIENT_WAREHOUSE)
                    .latitude(cwh.getLatitude())
                    .longitude(cwh.getLongitude())
                    .build();

            // The trip action is recorded for the resolved pilot, and the build number is passed
            // as received, possibly null.
            pilotTripActionService.tripAction(
                tripId, pilotActionV2RequestDTO, appBuildNumber, pilot);

            pilotAppDocumentService.submitDocumentsToPodService(cwhId, tripId);
            List<VehicleNodeTrackingDto> vehicleNodeTrackingDtos =
                vehicleTrackingTriggerService.getVehicleTrackingInfo(
                    Collections.singletonList(vntId));
            // The push is skipped when no tracking record comes back for vntId, or when tracking
            // already holds an actual out time for it.
            if (!vehicleNodeTrackingDtos.isEmpty()
                && vehicleNodeTrackingDtos.get(0).getActualOutTimestamp() == null) {
              sendPushActionEventToVehicleTracking(pilotActionV2RequestDTO, userId);
            }
          }
          break;
        // Unlike LR and EWB, POD checks no uploaded documents. It always records the action,
        // submits to POD and attempts the push event.
        case POD:
          ClientWarehouse cwh = clientWarehouseService.getById(cwhId);
          PilotActionV2RequestDTO pilotActionV2RequestDTO =
              PilotActionV2RequestDTO.builder()
                  .actionType(PilotTripActionType.LEFT_CWH)
                  .nodeId(cwhId)
                  .nodeType(NodeType.CLIENT_WAREHOUSE)
                  .latitude(cwh.getLatitude())
                  .longitude(cwh.getLongitude())
                  .build();

          pilotTripActionService.tripAction(tripId, pilotActionV2RequestDTO, appBuildNumber, pilot);

          pilotAppDocumentService.submitDocumentsToPodService(cwhId, tripId);
          sendPushActionEventToVehicleTracking(pilotActionV2RequestDTO, userId);
          break;

        default:
          throw new PrimeException("Submit Document: Unknown documentType " + documentType);
      }
    }
    // Every path that does not throw returns TRUE.
    return Boolean.TRUE;
  }

  /**
   * Finds the pilot's latest IN_PROGRESS duty and has the trip action service build a request for
   * it. It then loads the activity named in that request and pushes the event with SYSTEM as the
   * trigger source. A missing duty or activity id is only logged, so the submission still succeeds
   * without the event.
   */
  private void sendPushActionEventToVehicleTracking(
      PilotActionV2RequestDTO pilotActionV2RequestDTO, Long userId) {
    PilotDuty duty = dutyService.getLastDutyByPilotIdAndStatusIn(userId, PilotDutyState.IN_PROGRESS);
    if (null == duty) {
      log.error("Cannot find duty for pilot {}", userId);
      return;
    }
    final PilotActionRequestDTO pilotActionRequestDTO =
        pilotTripActionService.generatePilotActionRequestDTO(
            pilotActionV2RequestDTO, duty.getId(), userId);
    final Long activityId = pilotActionRequestDTO.getActivityId();
    if (activityId == null) {
      log.error(
          "Couldn't find the activity for pilot {} duty {}, due to which cannot perform the action",
          userId,
          duty.getId());
      return;
    }
    PilotActivity pilotActivity = activityService.getById(activityId);
    pilotEventSendingService.pushActionEvent(
        pilotActionRequestDTO, pilotActivity, HistoryTriggerSource.SYSTEM);
  }

  /**
   * Joins type and side with a hyphen: LR with FRONT gives "LR-FRONT", and a null side gives just
   * "LR".
   */
  private String getDocumentName(DocumentType docType, ImageSide docSide) {
    if (null != docSide) {
      return docType.toString() + "-" + docSide;
    }
    return docType.toString();
  }

  /**
   * True when any active document with this single name exists for the trip and warehouse.
   */
  private Boolean checkWhetherToReUploadDoc(String docName, Long tripId, Long cwhId) {
    List<PilotCwhDocument> docs =
        pilotAppDocumentService.getDocumentsByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(
            tripId, cwhId, Collections.singletonList(docName));
    if (!docs.isEmpty()) {
      log.debug("Doc {}, is/are already uploaded for tripId: {}, cwhId: {}", docName, tripId, cwhId);
    }
    return !docs.isEmpty();
  }
}
