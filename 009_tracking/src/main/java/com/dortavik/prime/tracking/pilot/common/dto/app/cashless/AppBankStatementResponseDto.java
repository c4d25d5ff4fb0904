/*
 * Response payload for a bank statement: a credit-to-bank display block, transfer log entries
 * grouped in lists under string keys, and a message for when there are no transactions.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Setter
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppBankStatementResponseDto {

  PilotAppBlockDto creditToBank;

  /**
   * Each key maps to its own list of AppPaymentTransferLogDto entries, and Jackson skips unknown
   * properties.
   */
  Map<String, List<AppPaymentTransferLogDto>> appPaymentTransferLogs;
  private String noTransactionsMsg;
}
