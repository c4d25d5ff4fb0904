/*
 * Loads nominee rows for a policy and replaces a batch of nominees from an uploaded spreadsheet.
 * The upload path converts the file into row objects through the payout utility service and
 * validates every row. Only when no row fails does it deactivate the current active nominees of
 * every pilot code in the batch and then save the new rows. All lookups and writes use the fixed
 * policy id in POLICY_CODE. Deactivation and save run inside one transaction that rolls back on
 * any exception, so a failed save also undoes the deactivation.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.dto.policy.NomineeDetailsUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.policy.PolicyUploadResultDto;
import com.dortavik.prime.tracking.pilot.common.enums.Relation;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.Gender;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyNominee;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement.PolicyNomineeRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyNomineeService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class PolicyNomineeServiceImpl implements PolicyNomineeService {

  private static final Logger log = LoggerFactory.getLogger(PolicyNomineeServiceImpl.class);

  private final PolicyNomineeRepository policyNomineeRepository;
  private final PilotPayoutUtilService pilotPayoutUtilService;

  /**
   * Fixed policy id used both to find old nominees to deactivate and to build the new rows, so
   * every upload targets this one policy.
   */
  private static final Long POLICY_CODE = 1L;

  @Override
  public List<PolicyNominee> fetchNomineeDetailsForPolicyAndUserId(Long policyId, String userEmpCode) {
    return policyNomineeRepository.findByPolicyIdAndUserEmpCodeAndIsActiveIsTrue(
        policyId, userEmpCode);
  }

  /**
   * Fetches active nominees for many employee codes in one query; the deactivation step relies on
   * it.
   */
  public List<PolicyNominee> getNomineeDetailsByPolicyIdAndUserIdIn(Long policyId, List<String> userEmpCode) {
    return policyNomineeRepository.findByPolicyIdAndUserEmpCodeInAndIsActiveTrue( policyId, userEmpCode);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public PolicyUploadResultDto uploadPolicyNomineeFromExcel(MultipartFile inputFile)
      throws Exception {
    List<NomineeDetailsUploadDto> uploadDtoList = pilotPayoutUtilService.convertToNomineeDetailsUploadComponents(
        inputFile);
    return upload(uploadDtoList);
  }


  @Transactional(rollbackFor = Exception.class)
  public PolicyUploadResultDto upload(List<NomineeDetailsUploadDto> uploadDtoList) {
    // Distinct pilot codes from the batch; these select whose existing nominees are switched off,
    // even when a pilot has several rows.
    List<String> pilotCode = uploadDtoList.stream()
        .map(NomineeDetailsUploadDto::getPilotCode)
        .distinct()
        .collect(Collectors.toList());
    boolean isSuccessful = false;
    Map<String, String> result = validateUploadedPolicies(uploadDtoList);
    // An empty error map is the only success case. On any error nothing is written, and the map,
    // keyed by pilot code, is returned as the message.
    if (CollectionUtils.isEmpty(result)) {
      // Runs before the save because the lookup would otherwise also find and deactivate the fresh
      // rows.
      markExistingNomineeAsInactive(pilotCode);
      List<PolicyNominee> policyNomineeList = uploadDtoList.stream()
          .map(x -> PolicyNominee.from(x, POLICY_CODE, x.getDob()))
          .collect(Collectors.toList());
      policyNomineeRepository.saveAll(policyNomineeList);
      isSuccessful = true;
    }
    return PolicyUploadResultDto.builder().isSuccessful(isSuccessful).message(result).build();
  }

  private void markExistingNomineeAsInactive(List<String> userEmpCode) {
    List<PolicyNominee> nomineeList = getNomineeDetailsByPolicyIdAndUserIdIn(POLICY_CODE, userEmpCode);
    if (!CollectionUtils.isEmpty(nomineeList)) {
      log.info("Marking existing nominee as inactive of size {}", nomineeList.size());
      nomineeList.forEach(x -> x.setIsActive(Boolean.FALSE));
      policyNomineeRepository.saveAll(nomineeList);
    }
  }

  /**
   * Runs four checks per row and records each failure under the row's pilot code. A later failing
   * check, or a later row for the same pilot, overwrites the earlier message, so at most one
   * message per pilot is returned. Example: a row with sum insured -5 and a future dob reports
   * only the dob message.
   */
  private Map<String, String> validateUploadedPolicies(List<NomineeDetailsUploadDto> uploadDtoList) {
    Map<String, String> result = new HashMap<>();
    uploadDtoList.forEach(x -> {
      if (x.getSumInsured() < 0) {
        result.put(x.getPilotCode(),
            String.format("Pilot has negative insured amount %f for insured name %s",
                x.getSumInsured(), x.getInsuredName()));
      }
      if (!isValidDob(x.getDob())) {
        result.put(x.getPilotCode(),
            String.format("Dob should be before current date for insured name %s", x.getInsuredName()));
      }
      // A null or unmatched gender fails because equalsIgnoreCase returns false for null; a
      // difference in case alone does not fail.
      if (Arrays.stream(Gender.values())
          .noneMatch(gender -> gender.getGender().equalsIgnoreCase(x.getInsuredGender()))) {
        result.put(x.getPilotCode(), String.format(
            "Pilot should have gender as Male/Female for name %s", x.getInsuredName()));
      }
      if (Arrays.stream(Relation.values())
          .noneMatch(
              relation -> relation.getRelation().equalsIgnoreCase(x.getRelationship()))) {
        result.put(x.getPilotCode(), String.format("Pilot should have relation as Self/Wife/Son/Daughter/Spouse for name %s", x.getInsuredName()));
      }
    });
    return result;
  }

  /**
   * Rejects null and any instant not strictly before the current time, so a dob later today still
   * fails.
   */
  private boolean isValidDob(DateTime dob) {
    return dob != null && dob.isBeforeNow();
  }
}
