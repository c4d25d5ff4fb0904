/*
 * Builds one PayoutTransactionReportDto per payout transaction, running the builds concurrently. A
 * task is created for each transaction with its pilot's bank details and carry-forward references
 * looked up by id. All tasks run on a fixed pool of at most ten threads. The results are collected
 * in the same order as the input list.
 */
package com.dortavik.prime.tracking.pilot.common.task;

import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReportTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayoutTransactionReportExecutor {

  private static final Logger log = LoggerFactory
      .getLogger(PayoutTransactionReportExecutor.class);


  public List<PayoutTransactionReportDto> executor(
      List<PayoutReportTransactionDetailDto> transaction,
      Map<Long,PilotBankDetailsDto> pilotBankDetails, Map<Long,List<PayoutReference>> txnIdToCarryForwardReferencesMap) {

    List < PayoutTransactionReportCreateTask > reportCreateTask = new ArrayList < > ();
    List < PayoutTransactionReportDto > result = new ArrayList < > ();
    // Bank details are looked up by pilot id, so a pilot missing from the map gets a null.
    // References are looked up by payout transaction id, and a missing entry falls back to an
    // empty list.
    transaction.forEach(x -> reportCreateTask.add(new PayoutTransactionReportCreateTask(x, pilotBankDetails.get(x.getPilotId()),
        txnIdToCarryForwardReferencesMap.getOrDefault(x.getPayoutTransactionId(), new ArrayList<> ()))));
    int threads = 10;
    // A pool needs at least one thread, even when there is nothing to process
    ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Math.min(threads,reportCreateTask.size())));
    try {
      log.info("start preparing the payout transaction dto");
      // invokeAll blocks until every task has finished and returns the futures in task order,
      // which keeps result aligned with the input transactions.
      List < Future < PayoutTransactionReportDto >> futureList = executorService
          .invokeAll(reportCreateTask);
      // Every task is already done at this point, so shutdown only lets the pool's threads end.
      executorService.shutdown();

      // If one future's get throws, the loop stops there. The exception is logged below and result
      // is returned holding only the DTOs collected before that future.
      for (Future < PayoutTransactionReportDto > future: futureList) {
        PayoutTransactionReportDto payoutTransactionReportDto = future.get();
        result.add(payoutTransactionReportDto);
      }
    } catch (InterruptedException e) {
      log.error("InterruptedException in fetching transactions ", e);
    } catch (Exception e) {
      log.error("Exception occurred in fetching transactions ", e);
    }
    return result;
  }
}
