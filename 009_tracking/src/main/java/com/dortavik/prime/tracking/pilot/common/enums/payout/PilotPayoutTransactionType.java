package com.dortavik.prime.tracking.pilot.common.enums.payout;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import java.util.Collections;
import java.util.List;

public enum PilotPayoutTransactionType {
  MONTHLY_TRANSACTION_1,
  MONTHLY_TRANSACTION_2,
  HOURLY,
  INCENTIVE,
  RELAY,
  BONUS,
  REGULAR;

  /**
   * Transaction types a payout event of this reference type lands in for a pilot of this
   * onboarding type: temp pilots are paid in HOURLY, relay pilots in RELAY and regular pilots in
   * INCENTIVE transactions. A reference type not valid for the onboarding type (or a null one)
   * gives an empty list.
   */
  public static List<PilotPayoutTransactionType> getTransactionTypes(ReferenceType referenceType,
      OnBoardingType onBoardingType) {
    if (referenceType == null || !referenceType.isValid(onBoardingType)) {
      return Collections.emptyList();
    }
    switch (onBoardingType) {
      case TEMP:
        return Collections.singletonList(HOURLY);
      case RELAY:
        return Collections.singletonList(RELAY);
      case REGULAR:
        return Collections.singletonList(INCENTIVE);
      default:
        return Collections.emptyList();
    }
  }
}
