/*
 * Contract for listing hospitals near a duty in a given language, and for loading the hospital
 * list from an uploaded file.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.NearbyContentListDTO;

import org.springframework.web.multipart.MultipartFile;

public interface HealthPolicyHospitalService {

	NearbyContentListDTO getNearestHospitals(Long dutyId, Long pilotId, String language);

	void updateHospitalList(MultipartFile networkHospital, Boolean replacePreviousValue);
}
