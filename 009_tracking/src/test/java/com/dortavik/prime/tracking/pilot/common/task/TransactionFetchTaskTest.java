/*
 * Runs the transaction fetch task once, on the calling thread, with bulk parameters that hold a
 * single transaction, id 7, no payout components and no duty trips. The services are mocks, and
 * the call must return null instead of throwing.
 */
package com.dortavik.prime.tracking.pilot.common.task;

import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.BulkTransactionParams;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class TransactionFetchTaskTest {

  /** A transaction row without a duty gives no detail; the expense report run goes on. */
  @Test
  public void transactionWithoutDutyGivesNullInsteadOfFailingTheTask() {
    CustomPilotPayoutTransaction transaction = new CustomPilotPayoutTransaction();
    transaction.setTransactionId(BigInteger.valueOf(7L));
    BulkTransactionParams params = new BulkTransactionParams();
    params.setTransactionToPayoutComponentMap(new HashMap<>());
    // Transaction 7 maps to one custom transaction that has no duty set, and the duty-to-trips map
    // is empty.
    params.setTransactionIdToCustomTransactionsMap(
        Collections.singletonMap(7L, Collections.singletonList(transaction)));
    params.setDutyIdToTripsMap(new HashMap<>());

    assertNull(new TransactionFetchTask(7L, params, mock(PilotTripService.class),
        mock(PayoutPresentationService.class), mock(DetentionBonusService.class)).call());
  }
}
