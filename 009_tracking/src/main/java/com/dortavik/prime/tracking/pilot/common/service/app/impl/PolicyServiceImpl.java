/*
 * Builds the app's list of active policies. English rows are the base, names and subtitles are
 * overlaid from the requested language, and each entry gets the session pilot's enrollment status.
 * If the session token is invalid, the method returns an empty list instead of throwing.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PolicyDTO;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.Policy;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.UserPolicyEnrollment;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement.PolicyRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyService;
import com.dortavik.prime.tracking.pilot.common.service.app.UserPolicyEnrollmentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PolicyServiceImpl implements PolicyService {

  private static final Logger log = LoggerFactory.getLogger(PolicyServiceImpl.class);

  @Autowired PolicyRepository policyRepository;

  @Autowired PilotAppSessionService pilotAppSessionService;

  @Autowired UserPolicyEnrollmentService userPolicyEnrollmentService;

  @Override
  public List<PolicyDTO> getAllPolicies(String language) {
    List<PolicyDTO> policyDTOList = new ArrayList<>();
    // The English rows decide which policies appear; a policy with no translated row keeps its
    // English name and subtitle.
    List<Policy> policies = policyRepository.findByLanguageAndIsActiveIsTrue("en");
    List<Policy> translated = policyRepository.findByLanguageAndIsActiveIsTrue(language);
    // Collectors.toMap throws IllegalStateException if two active rows in the language share a
    // policy id; the same holds for the enrollment map below.
    Map<Long, Policy> translationMap =
        translated.stream().collect(Collectors.toMap(Policy::getPolicyId, x -> x));
    User user;
    // The session lookup comes after both queries, so on an invalid token their results are
    // discarded and an empty list is returned.
    try {
      user = pilotAppSessionService.getSessionPilot();
    } catch (InvalidAccessTokenException e) {
      log.error("Error occurred while fetching policies {}", e);
      return new ArrayList<>();
    }
    Map<Long, UserPolicyEnrollment> enrollmentMap = new HashMap<>();
    // With no user, all policies are still returned, just without any enrollment status.
    if (user != null) {
      List<UserPolicyEnrollment> enrollments =
          userPolicyEnrollmentService.findPolicyEnrollmentDataForUser(user.getId());
      enrollmentMap.putAll(
          enrollments
              .stream()
              .collect(Collectors.toMap(UserPolicyEnrollment::getPolicyId, x -> x)));
    }
    policies.forEach(
        policy -> {
          PolicyDTO policyDTO = new PolicyDTO(policy);
          // Only the name and subtitle come from the translated row; every other field stays as
          // built from the English row.
          if (translationMap.get(policy.getPolicyId()) != null) {
            Policy translatedPolicy = translationMap.get(policy.getPolicyId());
            policyDTO.setName(translatedPolicy.getName());
            policyDTO.setSubtitle(translatedPolicy.getSubtitle());
          }
          // Enrollments for policies missing from the active English list are never shown.
          UserPolicyEnrollment enrollment = enrollmentMap.get(policy.getPolicyId());
          if (enrollment != null) {
            policyDTO.setEnrollmentStatus(enrollment.getEnrollmentStatus());
          }
          policyDTOList.add(policyDTO);
        });
    return policyDTOList;
  }
}
