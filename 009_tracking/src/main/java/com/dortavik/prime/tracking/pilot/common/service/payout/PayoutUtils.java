/*
 * Holds a static helper that resolves the duty id for a PayoutReference.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;

import java.util.Map;

public final class PayoutUtils {

  /**
   * The duty incentive check runs first, so a duty reference returns its own reference id, while a
   * trip reference goes through tripIdToDutyIdMap; a trip missing from that map, or any other
   * reference type, gives null.
   */
  public static Long getDutyId(PayoutReference payoutReference, Map<Long, Long> tripIdToDutyIdMap) {
    if (PayoutV2Constants.dutyIncentives.contains(payoutReference.getReferenceType()))
      return payoutReference.getReferenceId();

    if (PayoutV2Constants.tripIncentives.contains(payoutReference.getReferenceType()))
      return tripIdToDutyIdMap.get(payoutReference.getReferenceId());

    return null;
  }
}
