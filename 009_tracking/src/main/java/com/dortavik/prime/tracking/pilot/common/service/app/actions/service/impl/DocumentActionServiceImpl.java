/*
 * Decides whether the pilot app should offer a document-upload step at a client warehouse, and
 * builds that step's content. isActionEnabled gates the feature by app build number and by a
 * property map of global, conditional and per-hub switches. checkCurrentActionEligibility checks
 * the pilot, tracking record, trip, warehouse type, client code or POD requirement, and any
 * unsubmitted documents. getNextAction resolves the tracking record and indent, then calls
 * getActionData to load warehouse info and translated information resources. It returns an
 * ACTIVITY_DOCUMENT_UPLOAD action unless every stored document for the node and journey is already
 * submitted.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.ResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.pod.PilotAppInfoResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotCwhDocument;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DocumentActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DocumentActionOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.DocumentActionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service to provide details for Document-related actions.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentActionServiceImpl implements DocumentActionService {

  private static final Logger log = LoggerFactory.getLogger(DocumentActionServiceImpl.class);

  /**
   * Parses the JSON stored in each information resource into a ResourceDto; all of these final
   * dependencies are injected through the Lombok-generated constructor.
   */
  private final ObjectMapper objectMapper;
  private final TranslationService translationService;
  private final PilotAppDocumentService pilotAppDocumentService;
  private final PilotAppGeneralService pilotAppGeneralService;
  private final PilotAppResourceService pilotAppResourceService;
  private final VehicleTrackingTriggerService vehicleTrackingTriggerService;
  private final PilotAppUserPropertyService pilotAppUserPropertyService;
  private final PrimePropertyService primePropertyService;
  private final PilotAppPodService pilotAppPodService;

  @Override
  public Boolean isActionEnabled(PilotAppFeatureDto pilotAppFeatureDto) {
    // A null build number, or one below the constant, gives FALSE. Otherwise the property is read
    // as a String-to-Boolean map, and an empty map also gives FALSE. If DOCUMENT is not true the
    // result is FALSE. If DOCUMENT is true and CONDITIONAL is not, the result is TRUE. If both are
    // true, the result is the value stored under the caller's hub code.
    if (null != pilotAppFeatureDto.getBuildNumber()
        && pilotAppFeatureDto.getBuildNumber() >= PilotAppConstants.APP_BUILD_NUMBER_BEFORE_DOCUMENT_UPLOAD) {
      Map<String, Boolean> pilotCwhDocumentProperty = primePropertyService
          .getMapOrDefault(PrimePropertyName.ENABLE_PILOT_CWH_DOCUMENT_UPLOAD_FEATURE, ":",
              new HashMap<>(), String.class, Boolean.class);
      log.info("Pilot CWH document read from db {} {}", pilotCwhDocumentProperty,
          pilotAppFeatureDto);
      if (!CollectionUtils.isEmpty(pilotCwhDocumentProperty)) {
        if (Boolean.TRUE.equals(pilotCwhDocumentProperty.get("DOCUMENT"))) {
          if (Boolean.TRUE.equals(pilotCwhDocumentProperty.get("CONDITIONAL"))) {
            // A hub code missing from the map becomes false rather than a null Boolean.
            if(pilotCwhDocumentProperty.get(pilotAppFeatureDto.getHubCode()) == null){
              return false;
            }
            return pilotCwhDocumentProperty.get(pilotAppFeatureDto.getHubCode());
          } else {
            return Boolean.TRUE;
          }
        } else {
          return Boolean.FALSE;
        }
      }
    }

    return Boolean.FALSE;
  }

  @Override
  public PilotAppActionDTO getNextAction(PilotActivityPlan currentAction,
      PilotActivity currentActivity, SupportedLanguage language) {

    log.info("Document action's PilotActivityPlan {}", currentAction);
    // Returns null as soon as the plan, its tracking id, the tracking record, its journey id, the
    // indent or its route code is missing.
    if(currentAction==null || currentAction.getVehicleNodeTrackingId()==null){
      return null;
    }
    VehicleNodeTrackingDto vehicleNodeTracking = vehicleTrackingTriggerService
        .getVehicleTrackingInfoByVntId(currentAction.getVehicleNodeTrackingId());
    log.info("Document action's VehicleNodeTrackingDto {}", vehicleNodeTracking);
    if (null != vehicleNodeTracking && null != vehicleNodeTracking.getJourneyId()) {
      IndentDto indentDto = pilotAppGeneralService
          .getIndenDtoByJourneyId(vehicleNodeTracking.getJourneyId());

      log.info("Document actions indentDto {}", indentDto);
      if (null != indentDto && null != indentDto.getOneWayContractRouteCode()) {
        // pilotId is null when there is no current activity. The warehouse type is resolved from
        // the plan's tracking id, and the route code is needed by getActionData to fetch warehouse
        // info.
        DocumentActionOutputData actionOutputData = this.getActionData(
            new DocumentActionInputData(
                currentActivity == null ? null : currentActivity.getPilotId(),
                vehicleNodeTracking.getJourneyId(),
                pilotAppGeneralService
                    .getClientWarehouseType(currentAction.getVehicleNodeTrackingId()),
                indentDto.getOneWayContractRouteCode(), language));
        log.info("Document actions data {}", actionOutputData);
        // set right preferred language and pilotId
        if (currentActivity != null) {
          actionOutputData.setLanguage(pilotAppUserPropertyService
              .getLanguageByPilotId(currentActivity.getPilotId()));
          actionOutputData.setPilotId(currentActivity.getPilotId());
        }

        List<PilotCwhDocument> pDocuments = pilotAppDocumentService
            .getPilotCwhDocumentByCwhIdAndJourneyId(
                vehicleNodeTracking.getNodeId(),
                vehicleNodeTracking.getJourneyId());
        Optional<PilotCwhDocument> pilotCwhDocument = pDocuments.stream()
            .filter(x -> null==x.getSubmittedTimestamp()).findFirst();

          log.info("Document actions PilotCwhDocument {}", pDocuments);
        // If documents exist and every one has a submitted timestamp, no action is offered. An
        // empty list, or any document still unsubmitted, lets the action through. For example, two
        // documents with one unsubmitted still yield the action.
        if (!pilotCwhDocument.isPresent() && !CollectionUtils.isEmpty(pDocuments)){
          return  null;
        }
        // Location id and type come from the plan, while the tracking id comes from the looked-up
        // record; the sequence is fixed at 0.
        PilotAppActionDTO dto = PilotAppActionDTO.builder()
            .actionData(actionOutputData)
            .actionType(PilotDutyActionType.ACTIVITY_DOCUMENT_UPLOAD)
            .journeyId(vehicleNodeTracking.getJourneyId())
            .sequence(0)
            .locationId(currentAction.getNodeId())
            .locationType(currentAction.getNodeType())
            .vehicleNodeTrackingId(vehicleNodeTracking.getId())
            .build();

        log.info("Document actions PilotAppActionDTO {}", dto);
        return dto;
      }
    }
    return null;
  }

  /**
   * Fetches loading and unloading info for the journey, warehouse type and route code, then turns
   * it into translated information resources.
   */
  @Override
  public DocumentActionOutputData getActionData(DocumentActionInputData inputData) {
    log.info("Document actions inputData {}", inputData);
    PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo = pilotAppDocumentService.getLoadingUnLoadingInfoDTO(
        inputData.getJourneyId(), inputData.getClientWarehouseType(),
        inputData.getOneWayContractRouteCode());
    log.info("Document actions cwhInfo {}", cwhInfo);
    return new DocumentActionOutputData(this
        .getLoadingUnLoadingInfo(inputData.getClientWarehouseType(), cwhInfo,
            inputData.getLanguage()));
  }

  /**
   * When no warehouse info is found, the chargeable flag stays false, so ORIGIN and DESTINATION
   * warehouses then get no resource tags.
   */
  private List<ResourceDto> getLoadingUnLoadingInfo(ClientWarehouseType clientWarehouseType,
      PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo, SupportedLanguage language) {
    boolean loadingUnloadingChargeable = false;
    if (null != cwhInfo) {
      loadingUnloadingChargeable = cwhInfo.isLoadingUnloadingChargeable();
    }

    Map<PilotAppResourceTag, List<PilotAppResource>> resourcesMap = pilotAppResourceService
        .getByPilotResourceTypeAndPilotResourceTags(PilotAppResourceType.INFORMATION,
            this.getResourceTags(clientWarehouseType, loadingUnloadingChargeable));

    log.info("resources map --- {}, size {}", resourcesMap, resourcesMap.size());
    List<ResourceDto> infoList = new ArrayList<>();

    // Only the first resource for each tag is parsed. A JSON failure is logged and skips that tag
    // without failing the whole list, and only the three listed tags are translated and added. The
    // output order follows the map's iteration order.
    resourcesMap.forEach((tag, resources) -> {
      try {
        ResourceDto resourceDto = objectMapper
            .readValue(resources.get(0).getResourceInfo(), ResourceDto.class);
        log.info("resource dto --- {}", resourceDto.toString());
        if (Arrays.asList(PilotAppResourceTag.LR_INFO,
            PilotAppResourceTag.UNLOADING_INSTRUCTIONS,
            PilotAppResourceTag.DEFAULT_TOUCHING_INSTRUCTIONS)
            .contains(tag)) {
          // Replaces the display text with its translation for the language's code.
          resourceDto.setDisplayText(
              translationService
                  .getTranslation(resourceDto.getDisplayText(), language.getLangCode())
                  .getTranslation());
          infoList.add(resourceDto);
        }
      } catch (IOException e) {
        log.error("error while converting to resource dto {}",
            resources.get(0).getResourceInfo());
      }
    });

    log.info("info list created --- {}, size -- {}", infoList, infoList.size());
    return infoList;
  }

  /**
   * Maps the warehouse type to resource tags. ORIGIN gives LR_INFO and DESTINATION gives
   * UNLOADING_INSTRUCTIONS, both only when chargeable. TOUCHING always gives
   * DEFAULT_TOUCHING_INSTRUCTIONS. A null or any other type gives an empty list.
   */
  private List<PilotAppResourceTag> getResourceTags(ClientWarehouseType clientWarehouseType,
      boolean loadingUnloadingChargeable) {

    log.info("get resource tags.. cwh type {}", clientWarehouseType);
    List<PilotAppResourceTag> retVal = new ArrayList<>();

    if (clientWarehouseType == null) {
      log.info("get resource tags.. cwh type is null!! {}", clientWarehouseType);
      return retVal;
    }

    switch (clientWarehouseType) {

      case ORIGIN:
        if (loadingUnloadingChargeable) {
          retVal.add(PilotAppResourceTag.LR_INFO);
        }
        return retVal;

      case DESTINATION:
        if (loadingUnloadingChargeable) {
          retVal.add(PilotAppResourceTag.UNLOADING_INSTRUCTIONS);
        }
        return retVal;

      case TOUCHING:
        retVal.add(PilotAppResourceTag.DEFAULT_TOUCHING_INSTRUCTIONS);
        return retVal;

      default:
        return new ArrayList<>();
    }
  }

  /**
   * Runs its checks in order and returns FALSE at the first failure, so later lookups are skipped.
   */
  @Override
  public Boolean checkCurrentActionEligibility(Boolean drivingPilot, Long vehicleNodeTrackingId) {

    log.info("Document action drivingPilot {}", drivingPilot);
    if (!drivingPilot) {
      return Boolean.FALSE;
    }
    log.info("Document action vehicleNodeTrackingId {}", vehicleNodeTrackingId);
    if (null == vehicleNodeTrackingId) {
      return Boolean.FALSE;
    }

    VehicleNodeTrackingDto vehicleNodeTrackingDto = vehicleTrackingTriggerService
        .getVehicleTrackingInfoByVntId(vehicleNodeTrackingId);
    log.info("Document action vehicleNodeTrackingDto {}", vehicleNodeTrackingDto);
    if (null == vehicleNodeTrackingDto) {
      return Boolean.FALSE;
    }

    // The trip is looked up with the same vnt id as the tracking record.
    LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService
        .lookupTripDtoForTripId(vehicleNodeTrackingId);
    log.info("Document action linehaulTripDto {}", linehaulTripDto);
    if (null == linehaulTripDto) {
      return Boolean.FALSE;
    }

    ClientWarehouseType clientWarehouseType = pilotAppGeneralService
        .getClientWarehouseType(vehicleNodeTrackingId);
    log.info("Document action clientWarehouseType {}", clientWarehouseType);
    if (null == clientWarehouseType) {
      return Boolean.FALSE;
    }

    // At ORIGIN, a client code containing "RZM" or "TRF" anywhere is refused, since this is a
    // substring match. DESTINATION and TOUCHING need a non-null POD type, and any other type
    // passes this step.
    switch (clientWarehouseType) {

      case ORIGIN:
        if (null != linehaulTripDto.getClientCode() && (linehaulTripDto.getClientCode().contains("RZM") || linehaulTripDto.getClientCode().contains("TRF"))) {
          log.info("Document action not allowed for banned clients... code : {}", linehaulTripDto.getClientCode());
          return Boolean.FALSE;
        }
        break;
      case DESTINATION:
      case TOUCHING:
        PilotAppPodType podType = pilotAppPodService.getPodTypeIfRequired(vehicleNodeTrackingId);
        log.info("Document action podType {}", podType);
        if (null == podType) {
          log.info("Document action podType {}, skipping pod for vnt {}", podType,
              vehicleNodeTrackingId);
          return Boolean.FALSE;
        }
        break;
      default:
        break;
    }

    // Applies the same document rule as getNextAction. No documents gives TRUE, any unsubmitted
    // document gives TRUE, and all submitted gives FALSE.
    List<PilotCwhDocument> pDocuments = pilotAppDocumentService
        .getPilotCwhDocumentByCwhIdAndJourneyId(
            vehicleNodeTrackingDto.getNodeId(),
            vehicleNodeTrackingDto.getJourneyId());

    if (CollectionUtils.isEmpty(pDocuments)) {
      return Boolean.TRUE;
    }

    Optional<PilotCwhDocument> pilotCwhDocument = pDocuments.stream()
        .filter(x -> null==x.getSubmittedTimestamp()).findFirst();


    if (pilotCwhDocument.isPresent()) {
      return Boolean.TRUE;
    }

    return Boolean.FALSE;
  }

}
