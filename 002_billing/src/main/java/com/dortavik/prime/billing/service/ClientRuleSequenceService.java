/*
 * Declares updating client rules from a trigger DTO and fetching the rule sequence for a client
 * code and service type pair.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.prime.billing.dto.ClientRuleTriggerDto;
import com.dortavik.prime.billing.entity.mongo.ClientRuleSequence;

public interface ClientRuleSequenceService {
  void updateClientRules(ClientRuleTriggerDto triggerDto);

  ClientRuleSequence getSequence(String clientCode, ServiceType serviceType);
}
