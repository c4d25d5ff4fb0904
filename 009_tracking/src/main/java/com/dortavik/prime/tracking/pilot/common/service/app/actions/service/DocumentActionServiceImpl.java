/*
 * Decides whether the pilot app offers a document-upload step at a client warehouse node, and
 * builds its informational content. isActionEnabled gates the feature by app build number and a
 * property map of flags and hub codes. checkCurrentActionEligibility gates a vehicle node tracking
 * id by warehouse type, client code, POD type and document submission state. getNextAction
 * resolves the tracking record and indent, calls getActionData for translated instruction
 * resources, and returns an ACTIVITY_DOCUMENT_UPLOAD action unless every recorded document is
 * already submitted. getActionData passes the warehouse type and chargeable flag to
 * getResourceTags; getLoadingUnLoadingInfo then parses and translates the resources for the
 * returned tags.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.pod.PilotAppInfoResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.ResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotCwhDocument;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DocumentActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DocumentActionOutputData;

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

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentActionServiceImpl implements DocumentActionService {

	private static final Logger log = LoggerFactory.getLogger(DocumentActionServiceImpl.class);
	
    /**
     * Parses the JSON resourceInfo of each information resource into a ResourceDto.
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
	    // A missing build number, or one below APP_BUILD_NUMBER_BEFORE_DOCUMENT_UPLOAD, skips
	    // straight to FALSE.
	    if (null != pilotAppFeatureDto.getBuildNumber()
	        && pilotAppFeatureDto.getBuildNumber() >= PilotAppConstants.APP_BUILD_NUMBER_BEFORE_DOCUMENT_UPLOAD) {
	    	// The property is read as a String-to-Boolean map split on ":"; when unset, the empty
	    	// default map disables the action.
	    	Map<String, Boolean> pilotCwhDocumentProperty = primePropertyService.getMapOrDefault(PrimePropertyName.ENABLE_PILOT_CWH_DOCUMENT_UPLOAD_FEATURE, ":", new HashMap<>(), String.class, Boolean.class);
			log.info("Pilot CWH document read from db {} {}", pilotCwhDocumentProperty, pilotAppFeatureDto);
	    	if(!CollectionUtils.isEmpty(pilotCwhDocumentProperty)) {
	    		// DOCUMENT must be TRUE for any enablement; a missing or false value disables the
	    		// action.
	    		if(Boolean.TRUE.equals(pilotCwhDocumentProperty.get("DOCUMENT"))) {
	    			// With CONDITIONAL TRUE, enablement is per hub: {DOCUMENT=true,
	    			// CONDITIONAL=true, H1=true} enables hub H1 but disables any hub with no
	    			// entry; without CONDITIONAL every hub is enabled.
	    			if(Boolean.TRUE.equals(pilotCwhDocumentProperty.get("CONDITIONAL"))) {
	    				if(pilotCwhDocumentProperty.get(pilotAppFeatureDto.getHubCode()) == null) return Boolean.FALSE;
	    				return pilotCwhDocumentProperty.get(pilotAppFeatureDto.getHubCode());
	    			}
	    			else return Boolean.TRUE;
	    		}
	    		else return Boolean.FALSE;
	    	}
	    }
	    return Boolean.FALSE;
	}

	@Override
	public PilotAppActionDTO getNextAction(PilotActivityPlan currentAction, PilotActivity currentActivity, SupportedLanguage language) {
		log.info("Document action's PilotActivityPlan {}",currentAction);
		// Each missing link in the chain (plan, tracking id, tracking record, journey, indent,
		// route code) ends the method with null, meaning no document action.
		if(currentAction==null || currentAction.getVehicleNodeTrackingId() == null) return null;
		final VehicleNodeTrackingDto vehicleNodeTracking = vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(currentAction.getVehicleNodeTrackingId());
		log.info("Document action's VehicleNodeTrackingDto {}",vehicleNodeTracking);
		if( null == vehicleNodeTracking || null == vehicleNodeTracking.getJourneyId()) return null;			
		final IndentDto indentDto = pilotAppGeneralService.getIndenDtoByJourneyId(vehicleNodeTracking.getJourneyId());
		log.info("Document actions indentDto {}",indentDto);
		if(null == indentDto || null == indentDto.getOneWayContractRouteCode())	return null;
		
		// The pilot id is null when there is no current activity; the warehouse type is looked up
		// separately by tracking id.
		final DocumentActionOutputData actionOutputData = getActionData(new DocumentActionInputData(currentActivity == null ? null : currentActivity.getPilotId(), vehicleNodeTracking.getJourneyId(), pilotAppGeneralService.getClientWarehouseType(currentAction.getVehicleNodeTrackingId()), indentDto.getOneWayContractRouteCode(), language));
		
		log.info("Document actions data {}",actionOutputData);
		// Language and pilot id on the output are replaced from the pilot's stored preference only
		// when an activity exists.
		if (currentActivity != null) {
			actionOutputData.setLanguage(pilotAppUserPropertyService.getLanguageByPilotId(currentActivity.getPilotId()));

			actionOutputData.setPilotId(currentActivity.getPilotId());
		}
		List<PilotCwhDocument>  pDocuments = pilotAppDocumentService.getPilotCwhDocumentByCwhIdAndJourneyId(vehicleNodeTracking.getNodeId(),vehicleNodeTracking.getJourneyId());
		// An unsubmitted document is one with no submitted timestamp.
		final Optional<PilotCwhDocument>  pilotCwhDocument = pDocuments.stream().filter(x -> null == x.getSubmittedTimestamp()).findFirst();
		
		log.info("Document actions PilotCwhDocument {}",pDocuments);
		// All documents already submitted: nothing left to upload
		if(!pilotCwhDocument.isPresent() && !CollectionUtils.isEmpty(pDocuments)) {
			return null;
		}
		
		
		// An empty document list still offers the action; sequence is fixed at 0, location comes
		// from the plan and the tracking id from the fetched record.
		PilotAppActionDTO dto =
				PilotAppActionDTO.builder()
				.actionData(actionOutputData)
				.actionType(PilotDutyActionType.ACTIVITY_DOCUMENT_UPLOAD)
				.journeyId(vehicleNodeTracking.getJourneyId())
				.sequence(0) 
				.locationId(currentAction.getNodeId())
				.locationType(currentAction.getNodeType())
				.vehicleNodeTrackingId(vehicleNodeTracking.getId())
				.build();
		log.info("Document actions PilotAppActionDTO {}",dto);
		return dto;
	}

	@Override
	public DocumentActionOutputData getActionData(DocumentActionInputData inputData) {
		log.info("Document actions inputData {}",inputData);
		// The chargeable flag in this info decides which instruction tags are requested.
		PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo = pilotAppDocumentService.getLoadingUnLoadingInfoDTO(inputData.getJourneyId(),
				inputData.getClientWarehouseType(), inputData.getOneWayContractRouteCode());
		log.info("Document actions cwhInfo {}",cwhInfo);
		return new DocumentActionOutputData(getLoadingUnLoadingInfo(inputData.getClientWarehouseType(), cwhInfo, inputData.getLanguage()));
	}
	
    private List<ResourceDto> getLoadingUnLoadingInfo(final ClientWarehouseType clientWarehouseType,
            PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo, SupportedLanguage language) {
    	
    	boolean loadingUnloadingChargeable = false;
    	// A null info object treats loading/unloading as not chargeable.
    	if (null != cwhInfo ) {
    		loadingUnloadingChargeable = cwhInfo.isLoadingUnloadingChargeable();
    	}

        // Resources come back grouped by tag, restricted to INFORMATION type and the computed
        // tags.
        Map<PilotAppResourceTag, List<PilotAppResource>> resourcesMap = pilotAppResourceService.getByPilotResourceTypeAndPilotResourceTags(PilotAppResourceType.INFORMATION,
                getResourceTags(clientWarehouseType, loadingUnloadingChargeable));

        log.info("resources map --- {}, size {}", resourcesMap, resourcesMap.size());

        List<ResourceDto> infoList = new ArrayList<>();

        resourcesMap.forEach((tag, resources) -> {
            try {
                // Only the first resource of each tag is used.
                ResourceDto resourceDto = objectMapper.readValue(resources.get(0).getResourceInfo(),
                        ResourceDto.class);
                log.info("resource dto --- {}", resourceDto.toString());
                // Tags outside these three are parsed but dropped; for the kept ones the display
                // text is replaced by its translation into the requested language code.
                if (Arrays.asList(PilotAppResourceTag.LR_INFO, PilotAppResourceTag.UNLOADING_INSTRUCTIONS,
                        PilotAppResourceTag.DEFAULT_TOUCHING_INSTRUCTIONS).contains(tag)) {
                    resourceDto.setDisplayText(
                            translationService.getTranslation(resourceDto.getDisplayText(), language.getLangCode()).getTranslation()
                    );
                    infoList.add(resourceDto);
                }
            } catch (IOException e) {
                log.error("error while converting to resource dto {}", resources.get(0).getResourceInfo());
            }
        });
        log.info("info list created --- {}, size -- {}", infoList, infoList.size());
        return infoList;
    }

    /**
     * Maps warehouse type and chargeability to at most one tag: ORIGIN gives LR_INFO and
     * DESTINATION gives UNLOADING_INSTRUCTIONS only when chargeable, TOUCHING always gives
     * DEFAULT_TOUCHING_INSTRUCTIONS, and a null or any other type gives an empty list.
     */
    private List<PilotAppResourceTag> getResourceTags(final ClientWarehouseType clientWarehouseType, boolean loadingUnloadingChargeable) {
       log.info("get resource tags.. cwh type {}", clientWarehouseType);
        List<PilotAppResourceTag> retVal = new ArrayList<>();
        if(clientWarehouseType == null) {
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

        }
        return new ArrayList<>();
    }

	@Override
	public Boolean checkCurrentActionEligibility(Boolean drivingPilot, Long vehicleNodeTrackingId) {
		log.info("Document action drivingPilot {}", drivingPilot);
		// From here on, every lookup that comes back null makes the action ineligible.
		if (!drivingPilot) {
			return Boolean.FALSE;
		}
		log.info("Document action vehicleNodeTrackingId {}", vehicleNodeTrackingId);
		if (null == vehicleNodeTrackingId) {
			return Boolean.FALSE;
		}
		final VehicleNodeTrackingDto vehicleNodeTrackingDto = vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vehicleNodeTrackingId);
		log.info("Document action vehicleNodeTrackingDto {}", vehicleNodeTrackingDto);
		if (null == vehicleNodeTrackingDto) {
			return Boolean.FALSE;
		} 
		final LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService.lookupTripDtoForTripId(vehicleNodeTrackingId);
		log.info("Document action linehaulTripDto {}", linehaulTripDto);
		if(null == linehaulTripDto) {
			return Boolean.FALSE;
		}
		final ClientWarehouseType clientWarehouseType = pilotAppGeneralService.getClientWarehouseType(vehicleNodeTrackingId);
		log.info("Document action clientWarehouseType {}", clientWarehouseType);
		if(null == clientWarehouseType) {
			return Boolean.FALSE;
		}
		switch (clientWarehouseType) {
		case ORIGIN:
			// At an origin warehouse, a client code containing "RZM" or "TRF" anywhere blocks the
			// action; a null client code passes.
			if(null!=linehaulTripDto.getClientCode() && (linehaulTripDto.getClientCode().contains("RZM") || linehaulTripDto.getClientCode().contains("TRF"))){
				log.info("Document action not allowed for banned clients... code : {}", linehaulTripDto.getClientCode());
				return Boolean.FALSE;
			}
			break;
		case DESTINATION:
		case TOUCHING:
			// Destination and touching nodes qualify only when getPodTypeIfRequired returns a type
			// for this tracking id.
			final PilotAppPodType podType = pilotAppPodService.getPodTypeIfRequired(vehicleNodeTrackingId);
			log.info("Document action podType {}", podType);
			if(null == podType) {
				log.info("Document action podType {}, skipping pod for vnt {}", podType, vehicleNodeTrackingId);
				return Boolean.FALSE;
			}
			break;
			default:
				break;
		}
		// Mirrors getNextAction: no documents yet, or at least one without a submitted timestamp,
		// keeps the action eligible; only a list in which every document is submitted returns
		// FALSE.
		List<PilotCwhDocument>  pDocuments = pilotAppDocumentService.getPilotCwhDocumentByCwhIdAndJourneyId(vehicleNodeTrackingDto.getNodeId(),vehicleNodeTrackingDto.getJourneyId());
		if(CollectionUtils.isEmpty(pDocuments)) {
			return Boolean.TRUE;
		}
		final Optional<PilotCwhDocument>  pilotCwhDocument = pDocuments.stream().filter(x -> null == x.getSubmittedTimestamp()).findFirst();
		if(pilotCwhDocument.isPresent()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
