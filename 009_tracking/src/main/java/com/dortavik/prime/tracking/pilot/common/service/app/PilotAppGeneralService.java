/*
 * Contract for general pilot app needs. It provides metadata, trip info for a duty, resource tags
 * per warehouse type, indent and warehouse lookups, and image upload to S3. It also checks feature
 * flags driven by PrimePropertyName values, for a single feature, a batch, a duty or an app
 * screen.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppMetaDataDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.PilotTripInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.ScreenTypes;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.web.multipart.MultipartFile;

public interface PilotAppGeneralService {
	PilotAppMetaDataDTO getMetaData(User user,String language);

	/**
	 * getTripInfoAux has the same signature and exceptions. Callers choose between the two by name
	 * alone.
	 */
	PilotTripInfoDto getTripInfo(Long dutyId) throws InvalidAccessTokenException, PrimeException;

	PilotTripInfoDto getTripInfoAux(Long dutyId) throws InvalidAccessTokenException, PrimeException;

	List<PilotAppResourceTag> getResourceTags(ClientWarehouseType clientWarehouseType, boolean tripSource);

	IndentDto getIndenDtoByJourneyId(Long journeyId);

	ClientWarehouseType getClientWarehouseType(Long threePlCwhId);

	/**
	 * Throws PrimeException on failure and otherwise returns a String for the stored file.
	 */
	String uploadImageToS3(String folder, MultipartFile file, String fileName) throws PrimeException;

	Boolean isFeatureEnabled(@NotNull PilotAppFeatureDto pilotAppFeatureDto, @NotNull PrimePropertyName applicablePrimeProperty);

	/**
	 * Batch form: returns one flag per requested property name for the given user.
	 */
	Map<PrimePropertyName, Boolean> isFeaturesEnabled(User user, List<PrimePropertyName> primePropertyNameList);

	/**
	 * Decides between flows for a duty. checkForNewOrOldFlowOnApp makes the same choice for an app
	 * screen type instead.
	 */
	Boolean checkForNewOroldFlow(User user, PrimePropertyName primePropertyName,
			PilotDuty pilotDuty);

	Boolean checkForNewOrOldFlowOnApp(User user, PrimePropertyName applicablePrimeProperty,
			ScreenTypes screenType);
}
