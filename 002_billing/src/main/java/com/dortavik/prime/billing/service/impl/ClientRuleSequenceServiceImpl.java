/*
 * Keeps sequence numbers for a client's rule codes per service type in a stored document, then
 * resets that client's addresses. updateClientRules validates the request, then creates or updates
 * the active sequence. It sets the business context from the service type and calls
 * resetClientAddress. Numbers come from nextSequence and only ever go up: removed rules move to
 * the inactive map with their number.
 */
package com.dortavik.prime.billing.service.impl;

import com.google.api.client.util.Maps;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.prime.billing.dto.ClientRuleTriggerDto;
import com.dortavik.prime.billing.entity.mongo.ClientRuleSequence;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mongo.ClientRuleSequenceRepository;
import com.dortavik.prime.billing.service.ClientRuleSequenceService;
import com.dortavik.prime.billing.service.TripBookClientAddressService;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class ClientRuleSequenceServiceImpl implements ClientRuleSequenceService {

  @Autowired
  private ClientRuleSequenceRepository sequenceRepository;

  @Autowired
  private TripBookClientAddressService tripBookClientAddressService;

  @Override
  public void updateClientRules(final ClientRuleTriggerDto triggerDto) {
    // Only client code and service type are checked; rule codes are iterated later without a check
    // here.
    if (triggerDto == null || StringUtils
        .isEmpty(triggerDto.getClientCode())|| StringUtils.isEmpty(triggerDto.getServiceType())) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid Request Parameters"
      );
    }
    ClientRuleSequence ruleSequence = sequenceRepository
        .findByClientCodeAndServiceTypeAndIsActiveIsTrue(triggerDto.getClientCode(),
            triggerDto.getServiceType());
    if (ruleSequence == null) {
      createNewSequence(triggerDto);
    } else {
      updateSequence(ruleSequence, triggerDto);
    }
    // Matches BusinessContext by the service type's enum name, and valueOf throws if no constant
    // of that name exists; it is set before the address reset, which runs in the same user
    // context.
    UserContext.current().setBusinessContext(BusinessContext.valueOf(
        triggerDto.getServiceType().name()));
    // Runs after every update, even when no rule changed.
    tripBookClientAddressService.resetClientAddress(triggerDto.getClientCode(), null);
  }

  @Override
  public ClientRuleSequence getSequence(final String clientCode, final ServiceType serviceType) {
    return sequenceRepository.findByClientCodeAndServiceTypeAndIsActiveIsTrue(clientCode,
        serviceType);
  }

  private void updateSequence(
      final ClientRuleSequence ruleSequence, final ClientRuleTriggerDto triggerDto) {
    // A null active map is treated as empty when computing the two differences below.
    Map<String, Integer> savedActiveRules = ruleSequence.getActiveRules() != null ?
        ruleSequence.getActiveRules() : Maps.newHashMap();
    // New codes are those in the request but not saved, and deleted codes are saved but not
    // requested; saved {A:1, B:2}, next 3, request [B, C] moves A to inactive with 1, gives C 3
    // and sets next to 4.
    Set<String> newClientRules = triggerDto.getRuleCodes()
        .stream().filter(code -> !savedActiveRules.containsKey(code))
        .collect(Collectors.toSet());
    Set<String> deletedRules = savedActiveRules.keySet().stream()
        .filter(ruleCode -> !triggerDto.getRuleCodes().contains(ruleCode))
        .collect(Collectors.toSet());
    // Ensures both maps exist before the puts below.
    if (MapUtils.isEmpty(ruleSequence.getInactiveRules())) {
      ruleSequence.setInactiveRules(Maps.newHashMap());
    }
    if (MapUtils.isEmpty(ruleSequence.getActiveRules())) {
      ruleSequence.setActiveRules(Maps.newHashMap());
    }
    // removed rules keep their sequence number in the inactive map
    if (!CollectionUtils.isEmpty(deletedRules)) {
      deletedRules.forEach(
          ruleCode -> {
            ruleSequence.getInactiveRules().put(
                ruleCode, ruleSequence.getActiveRules().get(ruleCode));
            ruleSequence.getActiveRules().remove(ruleCode);
          }
      );
    }
    if (!CollectionUtils.isEmpty(newClientRules)) {
      newClientRules.forEach(
          ruleCode -> {
            // New codes come from a set, so several added together are numbered in no fixed order;
            // a re-added code gets a fresh number and its inactive entry is left in place.
            ruleSequence.getActiveRules().put(ruleCode, ruleSequence.getNextSequence());
            ruleSequence.setNextSequence(ruleSequence.getNextSequence() + 1);
          }
      );
    }
    sequenceRepository.save(ruleSequence);
  }

  private void createNewSequence(final ClientRuleTriggerDto triggerDto) {
    ClientRuleSequence ruleSequence = new ClientRuleSequence();
    ruleSequence.setClientCode(triggerDto.getClientCode());
    ruleSequence.setServiceType(triggerDto.getServiceType());
    ruleSequence.setIsActive(Boolean.TRUE);
    Map<String, Integer> activeRules = Maps.newHashMap();
    // Numbers start at 1 in list order; a repeated code keeps its last number, so [A, B, A] gives
    // A:3 and B:2.
    Integer sequence = 1;
    for (String ruleCode : triggerDto.getRuleCodes()) {
      activeRules.put(ruleCode, sequence++);
    }
    // Next sequence is one past the last number handed out, here the list length plus one.
    ruleSequence.setNextSequence(sequence);
    ruleSequence.setActiveRules(activeRules);
    sequenceRepository.save(ruleSequence);
  }
}
