/*
 * Declares one method that returns PolicyDTO entries for a language passed as a String.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PolicyDTO;

import java.util.List;

public interface PolicyService {
	
	List<PolicyDTO> getAllPolicies(String language);
}
