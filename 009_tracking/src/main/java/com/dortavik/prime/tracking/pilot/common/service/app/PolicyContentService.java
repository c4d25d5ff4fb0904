/*
 * Declares one method that returns PolicyContentDTO entries for a user, a policy id and a policy
 * code.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PolicyContentDTO;

import java.util.List;

public interface PolicyContentService {
	  List<PolicyContentDTO> getContentForPolicies(Long userId,Long policyId, String policyCode);
}
