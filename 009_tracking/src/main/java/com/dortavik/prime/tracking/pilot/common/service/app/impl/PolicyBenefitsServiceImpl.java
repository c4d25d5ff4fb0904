/*
 * Spring service that returns a policy's active benefit rows in one language, optionally narrowed
 * to a single benefit, by delegating to the repository.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement.PolicyBenefitsRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyBenefitsService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PolicyBenefitsServiceImpl implements PolicyBenefitsService {

  @Autowired PolicyBenefitsRepository policyBenefitsRepository;

  @Override
  public List<PolicyBenefits> fetchPolicyBenefits(Long policyId, String language) {
    // Only rows flagged active are returned; the language string is passed through exactly as
    // given.
    return policyBenefitsRepository.findByPolicyIdAndLanguageAndIsActiveIsTrue(policyId, language);
  }

  @Override
  public List<PolicyBenefits> fetchPolicyBenefits(Long policyId, Long benefitId, String language) {
    // Same lookup narrowed to one benefit id; the result is still a list.
    return policyBenefitsRepository.findByPolicyIdAndBenefitIdAndLanguageAndIsActiveIsTrue(
        policyId, benefitId, language);
  }
}
