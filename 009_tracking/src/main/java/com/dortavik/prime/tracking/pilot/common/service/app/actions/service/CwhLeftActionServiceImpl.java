/*
 * Builds the data for the pilot app's CWH-left action. getActionData looks up the tracking record
 * for a vehicle node tracking id, then fetches the upload status of documents for that journey and
 * node and the e-way bills for that id. It packs these, with configured timing and phone
 * properties, into a CwhLeftActionOutputData. getDocInfoDto and getDocOverAllStatus reduce the
 * documents to one overall status and its count. The action is always reported as enabled, never
 * yields a next action, and is eligible only when the pilot is driving.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.ImageInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.ImageInfo.ImageStatus;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.PodDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionOutputData.DocInfoDto;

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

	@Override
	public Boolean isActionEnabled(PilotAppFeatureDto pilotAppFeatureDto) {
		// Enabled unconditionally, whatever the feature DTO holds.
		return Boolean.TRUE;
	}

	@Override
	public PilotAppActionDTO getNextAction(PilotActivityPlan currentAction, PilotActivity currentActivity, SupportedLanguage language) {
		// No follow-up action is ever produced, so callers get null for every plan and activity.
		return null;
	}

	@Override
	public CwhLeftActionOutputData getActionData(CwhLeftActionInputData paramDto) {
		final VehicleNodeTrackingDto vehicleNodeTracking = vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(paramDto.getVntId());
		log.info("CWH Left action:  VehicleNodeTrackingDto {}", vehicleNodeTracking);
		// Without a tracking record or journey id there is nothing to key documents on, so the
		// method falls through to return null.
		if(null != vehicleNodeTracking && null != vehicleNodeTracking.getJourneyId()) {
			PodDocumentInfoDto uploadedDocuments = pilotAppDocumentService.getUploadedDocumentStatusAux(vehicleNodeTracking.getJourneyId(),
					vehicleNodeTracking.getNodeId(), vehicleNodeTracking.getJourneyType(),
					vehicleNodeTracking.getId(), paramDto.getLanguage());
			log.info("CWH Left action: uploadedDocuments status {}",uploadedDocuments);			
			boolean isPlanUpdated = true;
			
			List<EWayBill> eWayBills = ewayBillService.getEwayBillByVntId(paramDto.getVntId());
			// Only the first e-way bill in the list is inspected: a ticket type of TICKET_OPEN or
			// INCORRECT_LOADING marks the plan as not updated, while a null or empty list leaves
			// it true.
			if(!CollectionUtils.isEmpty(eWayBills) && ( eWayBills.get(0).getTicketType().equals(EWayBillGeneratedTicketType.TICKET_OPEN) || eWayBills.get(0).getTicketType().equals(EWayBillGeneratedTicketType.INCORRECT_LOADING))) {
				isPlanUpdated=false;
			}
			log.info("verify Ewaybill information information mobile number eWayBills {}", eWayBills);
			// Defaults apply when properties are unset: 15*60*1000 = 900000 ms (15 minutes) for
			// approval turnaround and 45*60*1000 = 2700000 ms (45 minutes) for the pilot block; a
			// null document status gives null for the first upload time and the document list.
			return new CwhLeftActionOutputData(isPlanUpdated,
					uploadedDocuments != null ? uploadedDocuments.getFirstUploadedTimestamp() : null,
							(Long)primePropertyService.getValueOrDefault(PrimePropertyName.TAT_FOR_DOCUMENT_APPROVAL_IN_MILLIS, 15*60*1000L, Long.class),
							(Long)primePropertyService.getValueOrDefault(PrimePropertyName.PILOT_BLOCK_DURATION_FOR_DOC_APPROVAL_IN_MILLIS, 45*60*1000L, Long.class),
							(String)primePropertyService.getValueOrDefault(PrimePropertyName.POD_DESK_PHONE_NUMBER, "+910000000000", String.class),
							getDocInfoDto(uploadedDocuments),
							uploadedDocuments != null ? uploadedDocuments.getDocumentInfoDtos() : null,
							vehicleNodeTracking.getJourneyId()
					);
		}
	
		return null;
	}

	private DocInfoDto getDocInfoDto(PodDocumentInfoDto uploadedDocuments) {

		log.info("doc count and status, uploadedDocument {}", uploadedDocuments);
		// A null status object or an empty document list yields a null DocInfoDto rather than a
		// zero count.
		if(uploadedDocuments != null && !CollectionUtils.isEmpty(uploadedDocuments.getDocumentInfoDtos())) {
			// Counts documents per status, e.g. two APPROVED and one PENDING give {APPROVED=2,
			// PENDING=1}.
			Map<ImageInfo.ImageStatus, Long> docStatusToCountMap = uploadedDocuments.getDocumentInfoDtos().stream()
			.collect(Collectors.groupingBy(doc -> doc.getDocumentStatus(), Collectors.counting()));
			log.info("doc count and status, map {}", docStatusToCountMap);
			ImageStatus status = getDocOverAllStatus(docStatusToCountMap);
			// DocInfoDto is an inner class, so a fresh outer CwhLeftActionOutputData is created
			// just to instantiate it.
			DocInfoDto retVal = new CwhLeftActionOutputData().new DocInfoDto();
			retVal.setStatus(status);
			// The count is the number of documents in the winning status; in the example above
			// PENDING wins, so the count is 1.
			retVal.setCount(status != null ? docStatusToCountMap.get(status).intValue() : null);
			log.info("doc count and status, retVal {}", retVal);
			return retVal;
		}
		return null;
		
	}

	// Rejected takes precedence over pending, pending over approved
	private ImageStatus getDocOverAllStatus(Map<ImageStatus, Long> statusToCountMap) {
		ImageStatus status = null;
		if(statusToCountMap.containsKey(ImageStatus.REJECTED)) {
			status = ImageStatus.REJECTED;
		} else if(statusToCountMap.containsKey(ImageStatus.PENDING)) {
			status = ImageStatus.PENDING;
		} else status = ImageStatus.APPROVED;
		return status;
	}

	@Override
	public Boolean checkCurrentActionEligibility(Boolean drivingPilot, Long vehicleNodeTrackingId) {
		log.info("Document action drivingPilot {}", drivingPilot);
		// Eligibility rests solely on the drivingPilot flag.
		if (!drivingPilot) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}

}
