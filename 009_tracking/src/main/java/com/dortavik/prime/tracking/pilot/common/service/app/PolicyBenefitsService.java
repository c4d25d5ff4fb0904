/*
 * Declares two overloads that fetch PolicyBenefits for a user by policy code; one also takes a
 * numeric policy id.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;

import java.util.List;

public interface PolicyBenefitsService {
	
	 List<PolicyBenefits> fetchPolicyBenefits(Long userId, String policyCode);
	 
	 List<PolicyBenefits> fetchPolicyBenefits(Long userId, Long policyId, String policyCode);
}
