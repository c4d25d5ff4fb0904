/*
 * Spring Data repository for policy content in a given language, either at policy level or under
 * one benefit, or by content ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyContent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyContentRepository extends JpaRepository<PolicyContent, Long> {

  /**
   * Policy-level content only: rows that have a benefit id are excluded.
   */
  List<PolicyContent> findByPolicyIdAndBenefitIdIsNullAndLanguageAndIsActiveIsTrue(Long id,
      String language);

  List<PolicyContent> findByPolicyIdAndBenefitIdAndLanguageAndIsActiveIsTrue(Long policyId,
      Long benefitId, String language);

  /**
   * Returns active rows in the language whose content id is in the list.
   */
  List<PolicyContent> findByContentIdInAndLanguageAndIsActiveIsTrue(List<Long> contentId,
      String language);

}
