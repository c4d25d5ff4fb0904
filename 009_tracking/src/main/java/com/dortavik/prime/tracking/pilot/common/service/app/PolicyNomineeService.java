/*
 * Declares a bulk load from an uploaded MultipartFile that returns a PolicyUploadResultDto and can
 * throw any Exception. It also declares a read of PolicyNominee records by user id and policy
 * code.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.policy.PolicyUploadResultDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyNominee;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface PolicyNomineeService {
	
	PolicyUploadResultDto uploadPolicyNomineeFromExcel(MultipartFile file) throws Exception;
	 
    List<PolicyNominee> fetchNomineeDetailsForPolicyAndUserId(Long userId, String policyCode);

}
