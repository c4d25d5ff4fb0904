/*
 * Spring Data repository for policy benefit rows, keyed by policy, optional benefit id and
 * language, limited to active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyBenefitsRepository extends JpaRepository<PolicyBenefits, Long> {

  /**
   * Returns all active benefits of one policy in one language.
   */
  List<PolicyBenefits> findByPolicyIdAndLanguageAndIsActiveIsTrue(Long id, String language);

  /**
   * Narrows the policy and language lookup to one benefit id, which can still yield several rows.
   */
  List<PolicyBenefits> findByPolicyIdAndBenefitIdAndLanguageAndIsActiveIsTrue(Long policyId,
      Long benefitId, String language);

}
