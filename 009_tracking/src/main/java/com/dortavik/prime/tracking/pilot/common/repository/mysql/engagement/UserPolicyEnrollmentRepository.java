/*
 * Spring Data JPA repository for a user's policy enrollments with Long ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.UserPolicyEnrollment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserPolicyEnrollmentRepository extends JpaRepository<UserPolicyEnrollment, Long> {

  /**
   * Returns all active enrollments for the user as a list, which is empty when none match.
   */
  List<UserPolicyEnrollment> findByUserIdAndIsActiveIsTrue(Long userId);


}
