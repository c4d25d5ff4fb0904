/*
 * Declares lookup and approval of the amount for a dry-run pilot activity, each returning an
 * Optional.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import java.util.Optional;

public interface CashTrackingService {

  Optional<Double> getDryRunActivityAmount(Long pilotActivityId);

  Optional<Boolean> approveDryRunActivityAmount(Long pilotActivityId);

}
