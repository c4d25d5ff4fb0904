/*
 * Looks up active benefit rows for a policy in one language, optionally narrowed to a single
 * benefit.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyBenefitsRepository extends JpaRepository<PolicyBenefits, Long> {

  List<PolicyBenefits> findByPolicyIdAndLanguageAndIsActiveIsTrue(Long policyId, String language);

  /**
   * Adds a benefitId match to the query above but still returns a list, so callers must handle
   * zero or several rows.
   */
  List<PolicyBenefits> findByPolicyIdAndBenefitIdAndLanguageAndIsActiveIsTrue(Long policyId,
      Long benefitId, String language);
}
