/*
 * Checks payout rules held in enums and in the component model. These are the sign a component's
 * category gives its amount, the next status on the approval chain for each transaction type, and
 * which transaction types an event reference maps to for a given onboarding type.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import java.util.Collections;
import java.util.Optional;
import org.junit.Test;

public class PayoutRulesTest {

  /** Deduction categories count negative in payout totals. */
  @Test
  public void deductionsAreSubtracted() {
    PilotPayoutComponent penalty = new PilotPayoutComponent();
    penalty.setComponentCategory(ComponentCategory.DEDUCTION);
    penalty.setAmount(250.0);
    // A deduction of 250 reads as -250 for calculation; the delta of 0 demands an exact match.
    assertEquals(-250.0, penalty.getAmountForCalc(), 0);
    // PENALTY is also a category that does not add, though its sign on an amount is not checked
    // here.
    assertFalse(ComponentCategory.PENALTY.isAddComponent());
  }

  /** Hourly payouts pass PET head approval; monthly ones go straight to finance. */
  @Test
  public void approvalChainDependsOnTransactionType() {
    assertEquals(Optional.of(PilotPayoutStatus.PET_HEAD_APPROVED),
        PilotPayoutStatus.PET_APPROVED.getNextStatusOnApproval(PilotPayoutTransactionType.HOURLY));
    assertEquals(Optional.of(PilotPayoutStatus.FINANCE_APPROVED), PilotPayoutStatus.PET_APPROVED
        .getNextStatusOnApproval(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1));
    // PROCESSED has no next status, so approving from there yields an empty Optional.
    assertEquals(Optional.empty(),
        PilotPayoutStatus.PROCESSED.getNextStatusOnApproval(PilotPayoutTransactionType.HOURLY));
  }

  /** A payout event lands in the transaction of the pilot's onboarding type, if it applies. */
  @Test
  public void eventTransactionTypesByOnboarding() {
    assertEquals(Collections.singletonList(PilotPayoutTransactionType.HOURLY),
        PilotPayoutTransactionType.getTransactionTypes(ReferenceType.PILOT_DUTY,
            OnBoardingType.TEMP));
    // A regular pilot's duty event maps to no transaction type at all, given as an empty list
    // rather than null.
    assertEquals(Collections.emptyList(), PilotPayoutTransactionType
        .getTransactionTypes(ReferenceType.PILOT_DUTY, OnBoardingType.REGULAR));
    assertEquals(Collections.singletonList(PilotPayoutTransactionType.INCENTIVE),
        PilotPayoutTransactionType.getTransactionTypes(ReferenceType.FESTIVAL_INCENTIVE,
            OnBoardingType.REGULAR));
  }
}
