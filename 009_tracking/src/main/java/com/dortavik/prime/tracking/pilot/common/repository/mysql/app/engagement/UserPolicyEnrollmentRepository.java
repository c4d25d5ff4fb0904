/*
 * Spring Data repository that returns a user's active policy enrollments.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.UserPolicyEnrollment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserPolicyEnrollmentRepository extends
    JpaRepository<UserPolicyEnrollment, Long> {

  /**
   * Returns an empty list, not null, when the user has no active enrollment.
   */
  List<UserPolicyEnrollment> findByUserIdAndIsActiveIsTrue(Long userId);

}
