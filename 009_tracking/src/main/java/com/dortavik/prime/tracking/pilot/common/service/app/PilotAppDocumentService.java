/*
 * Contract for the documents a pilot handles on a journey at a client warehouse. It describes
 * which documents apply, uploads and lists them, and forwards them to the pod service. It also
 * reacts to document events and fetches stored documents by warehouse and journey.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.app.CWHDocumentUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PassDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.PodDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.UploadedDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.DocumentInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.UploadDocumentResponse;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotCWHDocumentEvent;
import com.dortavik.prime.tracking.pilot.common.dto.pod.PilotAppInfoResponseDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.DocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotCwhDocument;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PODImageUploadDto;

import java.util.List;

public interface PilotAppDocumentService {

	/**
	 * Two getDocumentInfo overloads. This one starts from a journey id, warehouse type and
	 * language. The other takes an info DTO of the same type that getLoadingUnLoadingInfoDTO
	 * returns.
	 */
	List<DocumentInfo> getDocumentInfo(Long journeyId, ClientWarehouseType cwhType,
			String language);

	PilotAppInfoResponseDTO.PilotAppInfoDTO getLoadingUnLoadingInfoDTO(Long journeyId,
			ClientWarehouseType cwhType, String language);

	List<DocumentInfo> getDocumentInfo(PilotAppInfoResponseDTO.PilotAppInfoDTO indentAdditionalInfoDTO,
			ClientWarehouseType cwhType);
	/**
	 * Declares both PrimeException and InvalidAccessTokenException, so callers must handle each.
	 */
	List<PODImageUploadDto> submitDocumentsToPodService(Long dutyId, Long journeyId) throws PrimeException,InvalidAccessTokenException;
	List<UploadedDocumentInfoDto> getUploadDocumentList(Long journeyId) throws PrimeException;

	List<PilotCwhDocument> getPilotCwhDocumentByCwhIdAndJourneyId(Long cwhId, Long journeyId);
	void processEvent(PilotCWHDocumentEvent pilotCWHDocumentEvent) throws PrimeException;

	/**
	 * Returns pod document status for a duty and journey. The journey type, prime pilot id and
	 * language are passed in explicitly.
	 */
	PodDocumentInfoDto getUploadedDocumentStatusAux(Long dutyId, Long journeyId,JourneyType journeyType,Long primePilotId,
	                                                SupportedLanguage language);
	List<UploadDocumentResponse> uploadCWHDocumentAux(Long journeyId, Long dutyId, Long cwhId, String token,
	                                                  															  CWHDocumentUploadDto uploadDto, DocumentType type) throws PrimeException;
	PassDto getTranslatedStringFromPrimeProperty(Long userId,PrimePropertyName string);

	/**
	 * The name spells out the filter: journey id, warehouse id, a list of document names, and
	 * active records only.
	 */
	List<PilotCwhDocument> getDocumentsByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(
					Long journeyId, Long cwhId, List<String> strings);

}
