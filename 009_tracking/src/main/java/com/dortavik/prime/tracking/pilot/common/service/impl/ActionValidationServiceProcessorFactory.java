/*
 * Picks which pilot action validator applies to a user: the primary-pilot implementation when the
 * user's primary-pilot flag is true, and the relay implementation otherwise. Both validators are
 * injected Spring beans chosen by qualifier name.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActionValidationServiceProcessorFactory {

  private static final Logger log =
      LoggerFactory.getLogger(ActionValidationServiceProcessorFactory.class);

  @Qualifier("relayPilotActionValidationServiceImpl")
  @Autowired
  private RelayPilotActionValidationServiceImpl relayPilotActionValidationService;

  @Qualifier("primaryPilotActionValidationService")
  @Autowired
  private PrimaryPilotActionValidationServiceImpl primaryPilotActionValidationService;

  ActionValidationService getProcessorFactory(User user) {
    // Only a true primary-pilot flag selects the primary validator; any other user falls through
    // to the relay one.
    if (user.getIsPrimaryPilot()) {
      return primaryPilotActionValidationService;
    }
    return relayPilotActionValidationService;
  }
}
