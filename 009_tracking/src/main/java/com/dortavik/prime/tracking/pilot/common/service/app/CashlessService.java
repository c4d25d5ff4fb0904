/*
 * Contract for the cashless feature. It checks whether the feature is on for an app request, a
 * duty or a pilot, and switches it on or off for ids given as one string.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;

import java.util.Map;

public interface CashlessService {

  boolean isFeatureEnabled(PilotAppFeatureDto pilotAppFeatureDto);

  Map<String, Boolean> fetchCashlessFeature();

  Boolean isDutyCashless(Long id);

  Boolean hasPilotDoneAnyCashlessDuty(Long pilotId);

  Map<String, Boolean> enableCashlessForIds(String idsToBeEnabled);

  Map<String, Boolean> disableCashlessForIds(String idsToBeDisabled);
}
