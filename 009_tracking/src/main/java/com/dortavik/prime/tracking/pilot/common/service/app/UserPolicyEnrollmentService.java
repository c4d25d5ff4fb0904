/*
 * Declares one lookup that returns UserPolicyEnrollment records for a user id.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.UserPolicyEnrollment;

import java.util.List;

public interface UserPolicyEnrollmentService {
	
	List<UserPolicyEnrollment> findPolicyEnrollmentDataForUser(Long userId);

}
