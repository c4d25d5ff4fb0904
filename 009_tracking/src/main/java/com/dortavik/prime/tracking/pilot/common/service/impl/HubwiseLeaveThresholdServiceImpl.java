/*
 * Resolves a hub's PSE and CLM leave-threshold percentages. It prefers the hub's active stored row
 * and fills any missing percentage from global properties, with 20 passed as the lookup default.
 * It builds a fresh row when the hub has none.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.leave.HubwiseLeaveThresholdRepository;
import com.dortavik.prime.tracking.pilot.common.service.HubwiseLeaveThresholdService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HubwiseLeaveThresholdServiceImpl implements HubwiseLeaveThresholdService {

  @Autowired
  HubwiseLeaveThresholdRepository hubwiseLeaveThresholdRepository;

  @Autowired
  PrimePropertyService primePropertyService;

  @Override
  public HubwiseLeaveThreshold findByHubId(Long hubId) {
    // This may be null, which selects the fallback branch below.
    HubwiseLeaveThreshold hubwiseLeaveThreshold =
        hubwiseLeaveThresholdRepository.findTop1ByHubIdAndIsActiveTrue(hubId);
    if (hubwiseLeaveThreshold == null) {
      // No active hub-specific threshold: fall back to the global property defaults
      hubwiseLeaveThreshold = new HubwiseLeaveThreshold();
      hubwiseLeaveThreshold.setHubId(hubId);
      // Properties are read on every call, so changed values apply without restarting.
      hubwiseLeaveThreshold.setPseThresholdPercent(primePropertyService
          .getInteger(PrimePropertyName.PSE_MAX_UNAVAILABILITY_PERCENT, 20));
      hubwiseLeaveThreshold.setClmThresholdPercent(primePropertyService
          .getInteger(PrimePropertyName.CLM_MAX_UNAVAILABILITY_PERCENT, 20));
    } else {
      // A stored row may set one percentage and leave the other null, and each is filled
      // separately. For example, a row with PSE 30 and a null CLM returns PSE 30 and the CLM
      // property value.
      if (hubwiseLeaveThreshold.getPseThresholdPercent() == null) {
        hubwiseLeaveThreshold.setPseThresholdPercent(primePropertyService
            .getInteger(PrimePropertyName.PSE_MAX_UNAVAILABILITY_PERCENT, 20));
      }
      if (hubwiseLeaveThreshold.getClmThresholdPercent() == null) {
        hubwiseLeaveThreshold.setClmThresholdPercent(primePropertyService
            .getInteger(PrimePropertyName.CLM_MAX_UNAVAILABILITY_PERCENT, 20));
      }
    }
    // Never null: either the repository row or the object built above.
    return hubwiseLeaveThreshold;
  }
}
