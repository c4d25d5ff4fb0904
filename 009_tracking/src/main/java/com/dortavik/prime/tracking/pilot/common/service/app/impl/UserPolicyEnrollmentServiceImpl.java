/*
 * Returns a user's active policy enrollments straight from the repository. The policy list uses
 * this to set an enrollment status on each policy.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.UserPolicyEnrollment;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement.UserPolicyEnrollmentRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.UserPolicyEnrollmentService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPolicyEnrollmentServiceImpl implements UserPolicyEnrollmentService {

  private static final Logger log = LoggerFactory.getLogger(UserPolicyEnrollmentServiceImpl.class);

  @Autowired UserPolicyEnrollmentRepository userPolicyEnrollmentRepository;

  /**
   * Inactive enrollments are excluded, so a policy whose only enrollment is inactive shows no
   * status.
   */
  @Override
  public List<UserPolicyEnrollment> findPolicyEnrollmentDataForUser(Long userId) {
    return userPolicyEnrollmentRepository.findByUserIdAndIsActiveIsTrue(userId);
  }
}
