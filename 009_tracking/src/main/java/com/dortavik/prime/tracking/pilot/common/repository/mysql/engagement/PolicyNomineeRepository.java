/*
 * Spring Data JPA repository returning active nominee rows for one policy and employee code.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyNominee;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyNomineeRepository extends JpaRepository<PolicyNominee, Long> {

  /**
   * The empCode argument binds to the UserEmpCode part of the derived query.
   */
  List<PolicyNominee> findByPolicyIdAndUserEmpCodeAndIsActiveIsTrue(Long policyId, String empCode);
}
