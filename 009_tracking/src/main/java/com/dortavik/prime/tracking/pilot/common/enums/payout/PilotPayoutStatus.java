package com.dortavik.prime.tracking.pilot.common.enums.payout;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import java.util.List;
import java.util.Optional;

public enum PilotPayoutStatus {
  HOLD,
  PROCESSED,
  NEW,
  FINANCE_APPROVED,
  PET_HEAD_APPROVED,
  INCOMPLETE,
  PET_APPROVED,
  AUTO_HOLD;

  /**
   * The status an approval moves a payout of this type to: NEW, HOLD and AUTO_HOLD go to
   * PET_APPROVED; PET_APPROVED goes to PET_HEAD_APPROVED where the type's approval list has that
   * step (PayoutV2Constants.txnToStatusesForApprovalMap), else to FINANCE_APPROVED;
   * PET_HEAD_APPROVED goes to FINANCE_APPROVED and FINANCE_APPROVED to PROCESSED. PROCESSED and
   * INCOMPLETE have no next status.
   */
  public Optional<PilotPayoutStatus> getNextStatusOnApproval(
      PilotPayoutTransactionType transactionType) {
    switch (this) {
      case NEW:
      case HOLD:
      case AUTO_HOLD:
        return Optional.of(PET_APPROVED);
      case PET_APPROVED:
        List<PilotPayoutStatus> steps = transactionType == null ? null
            : PayoutV2Constants.txnToStatusesForApprovalMap.get(transactionType);
        return Optional.of(steps != null && steps.contains(PET_HEAD_APPROVED)
            ? PET_HEAD_APPROVED : FINANCE_APPROVED);
      case PET_HEAD_APPROVED:
        return Optional.of(FINANCE_APPROVED);
      case FINANCE_APPROVED:
        return Optional.of(PROCESSED);
      default:
        return Optional.empty();
    }
  }
}
