/*
 * Wraps one payout transaction, its pilot's bank details and its carry-forward references as a
 * Callable so that a thread pool can build the report DTO. call passes the three fields unchanged
 * to the PayoutTransactionReportDto constructor and does no other work.
 */
package com.dortavik.prime.tracking.pilot.common.task;

import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReportTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;

import java.util.List;
import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class PayoutTransactionReportCreateTask implements Callable<PayoutTransactionReportDto> {

  private PayoutReportTransactionDetailDto transaction;
  private PilotBankDetailsDto bankDetailsDto;
  /**
   * When PayoutTransactionReportExecutor builds the task, this list may be empty but is not null,
   * because a transaction id with no entry gets a new empty list.
   */
  private List<PayoutReference> carryForwardReferences;

  public PayoutTransactionReportDto call() {
    return new PayoutTransactionReportDto(transaction, bankDetailsDto, carryForwardReferences);
  }
}
