/*
 * Builds the screen data for the moment a vehicle leaves a client warehouse. It looks up the
 * tracking record by its vnt id, fetches the document upload status for that record's journey and
 * node, and checks the e-way bills for blocking ticket states. It then packs these, with
 * configured time limits and a contact number, into one output object. getDocInfoDto reduces the
 * document list to a single status and count through getDocOverAllStatus. The action is always
 * enabled, offers no next action, and its eligibility depends only on the driving-pilot flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.ImageInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.PodDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.UploadedDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.CwhLeftActionService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CwhLeftActionServiceImpl implements CwhLeftActionService {

  private static final Logger log = LoggerFactory.getLogger(CwhLeftActionServiceImpl.class);

  @Autowired
  private EwayBillService ewayBillService;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private PilotAppDocumentService pilotAppDocumentService;

  @Autowired
  private PrimePropertyService primePropertyService;

  /**
   * Returns TRUE whatever the feature data says, so this action is never switched off by build
   * number or property.
   */
  @Override
  public Boolean isActionEnabled(PilotAppFeatureDto pilotAppFeatureDto) {
    return Boolean.TRUE;
  }

  /**
   * Always returns null, so this action never schedules a follow-up action of its own.
   */
  @Override
  public PilotAppActionDTO getNextAction(PilotActivityPlan currentAction,
                                         PilotActivity currentActivity, SupportedLanguage language) {
    return null;
  }

  /**
   * Returns null when no tracking record exists for the vnt id or the record has no journey id;
   * otherwise the output is always built, even if the document status lookup returned null.
   */
  @Override
  public CwhLeftActionOutputData getActionData(CwhLeftActionInputData paramDto) {

    VehicleNodeTrackingDto vehicleNodeTracking = vehicleTrackingTriggerService
        .getVehicleTrackingInfoByVntId(paramDto.getVntId());
    log.info("CWH Left action:  VehicleNodeTrackingDto {}", vehicleNodeTracking);
    if (null != vehicleNodeTracking && null != vehicleNodeTracking.getJourneyId()) {

      PodDocumentInfoDto uploadedDocuments = pilotAppDocumentService
          .getUploadedDocumentStatusAux(vehicleNodeTracking.getJourneyId(),
              vehicleNodeTracking.getNodeId(),
              vehicleNodeTracking.getJourneyType(), vehicleNodeTracking.getId(),
              paramDto.getLanguage());
      log.info("CWH Left action: uploadedDocuments status {}", uploadedDocuments);

      // The plan counts as updated unless the first e-way bill's ticket is TICKET_OPEN or
      // INCORRECT_LOADING. Only element 0 is inspected, and a null or empty list leaves the flag
      // true.
      boolean isPlanUpdated = true;
      List<EWayBill> eWayBills = ewayBillService.getEwayBillByVntId(paramDto.getVntId());
      if (!CollectionUtils.isEmpty(eWayBills)) {
        if (eWayBills.get(0).getTicketType().equals(EWayBillGeneratedTicketType.TICKET_OPEN)
            || eWayBills.get(0).getTicketType()
            .equals(EWayBillGeneratedTicketType.INCORRECT_LOADING)) {
          isPlanUpdated = false;
        }
      }
      log.info("verify Ewaybill information information mobile number eWayBills {}", eWayBills);

      // Each property falls back to its default when unset: 900000 ms (15 minutes) for the
      // document approval limit and 2700000 ms (45 minutes) for the pilot block. A null document
      // status turns the timestamp and document list into null.
      return new CwhLeftActionOutputData(isPlanUpdated,
          uploadedDocuments != null ? uploadedDocuments.getFirstUploadedTimestamp() : null,
          primePropertyService
              .getValueOrDefault(PrimePropertyName.TAT_FOR_DOCUMENT_APPROVAL_IN_MILLIS,
                  Long.valueOf(900000L),
                  Long.class),
          primePropertyService.getValueOrDefault(
              PrimePropertyName.PILOT_BLOCK_DURATION_FOR_DOC_APPROVAL_IN_MILLIS,
              Long.valueOf(2700000L),
              Long.class),
          primePropertyService.getValueOrDefault(PrimePropertyName.POD_DESK_PHONE_NUMBER,
              "+911234567890", String.class),
          getDocInfoDto(uploadedDocuments),
          uploadedDocuments != null ? uploadedDocuments.getDocumentInfoDtos() : null,
          vehicleNodeTracking.getJourneyId());
    }
    return null;
  }

  /**
   * Returns null for a null status or an empty document list; otherwise it counts documents per
   * status. For example, [APPROVED, PENDING, APPROVED] gives {APPROVED=2, PENDING=1}, so the
   * overall status is PENDING with count 1.
   */
  private CwhLeftActionOutputData.DocInfoDto getDocInfoDto(PodDocumentInfoDto uploadedDocuments) {
    log.info("doc count and status, uploadedDocument {}", uploadedDocuments);
    if (uploadedDocuments == null || CollectionUtils
        .isEmpty(uploadedDocuments.getDocumentInfoDtos())) {
      return null;
    }
    Map<ImageInfo.ImageStatus, Long> docStatusToCountMap = uploadedDocuments.getDocumentInfoDtos()
        .stream().collect(
            Collectors.groupingBy(UploadedDocumentInfoDto::getDocumentStatus, Collectors.counting()));
    log.info("doc count and status, map {}", docStatusToCountMap);
    ImageInfo.ImageStatus status = getDocOverAllStatus(docStatusToCountMap);
    CwhLeftActionOutputData.DocInfoDto docInfoDto = new CwhLeftActionOutputData().new DocInfoDto();
    docInfoDto.setStatus(status);
    // The count is the number of documents in the chosen overall status, not the total number of
    // documents.
    docInfoDto.setCount(status != null ? docStatusToCountMap.get(status).intValue() : null);
    log.info("doc count and status, retVal {}", docInfoDto);
    return docInfoDto;
  }

  /**
   * Picks the status by precedence: any REJECTED wins, then any PENDING, and APPROVED otherwise.
   * The result is never null.
   */
  private ImageInfo.ImageStatus getDocOverAllStatus(
      Map<ImageInfo.ImageStatus, Long> statusToCountMap) {
    ImageInfo.ImageStatus status = null;
    if (statusToCountMap.containsKey(ImageInfo.ImageStatus.REJECTED)) {
      status = ImageInfo.ImageStatus.REJECTED;
    } else if (statusToCountMap.containsKey(ImageInfo.ImageStatus.PENDING)) {
      status = ImageInfo.ImageStatus.PENDING;
    } else {
      status = ImageInfo.ImageStatus.APPROVED;
    }
    return status;
  }

  /**
   * Only the driving-pilot flag is checked; the tracking id is not used.
   */
  @Override
  public Boolean checkCurrentActionEligibility(Boolean drivingPilot, Long vehicleNodeTrackingId) {

    log.info("Document action drivingPilot {}", drivingPilot);
    if (!drivingPilot) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }
}
