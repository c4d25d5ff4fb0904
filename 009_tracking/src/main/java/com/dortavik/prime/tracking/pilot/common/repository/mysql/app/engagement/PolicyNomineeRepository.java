/*
 * Spring Data repository for the active nominees of a policy, looked up by one or several user
 * employee codes.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyNominee;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyNomineeRepository extends JpaRepository<PolicyNominee, Long> {

  List<PolicyNominee> findByPolicyIdAndUserEmpCodeAndIsActiveIsTrue(Long policyId, String empCode);

  /**
   * Batch form for many employee codes in one query; codes with no nominee simply do not appear.
   */
  List<PolicyNominee> findByPolicyIdAndUserEmpCodeInAndIsActiveTrue(Long policyId,
      List<String> empCodes);
}
