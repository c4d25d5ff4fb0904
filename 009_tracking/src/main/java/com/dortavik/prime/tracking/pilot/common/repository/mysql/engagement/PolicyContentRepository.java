/*
 * Fetches active, language-specific content rows at policy level, per benefit, or by a list of
 * content ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyContent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyContentRepository extends JpaRepository<PolicyContent, Long> {


  /**
   * BenefitIdIsNull keeps only policy-level content and leaves out rows tied to any benefit.
   */
  List<PolicyContent> findByPolicyIdAndBenefitIdIsNullAndLanguageAndIsActiveIsTrue(Long policyId,
      String language);

  List<PolicyContent> findByPolicyIdAndBenefitIdAndLanguageAndIsActiveIsTrue(Long policyId,
      Long benefitId, String language);

  /**
   * Matches contentId against every value in the list through an IN clause.
   */
  List<PolicyContent> findByContentIdInAndLanguageAndIsActiveIsTrue(List<Long> contentIds,
      String language);
}
