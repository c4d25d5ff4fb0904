/*
 * Wallet statement response holding display blocks for credit, debit, payable amount and wallet
 * settlement, transactions grouped as lists under string keys, and two message strings.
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

@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppWalletStatementResponseDto {

  private PilotAppBlockDto creditAmount;
  private PilotAppBlockDto debitAmount;

  private PilotAppBlockDto payableAmount;
  private PilotAppBlockDto walletSettlement;

  private Map<String, List<WalletTransactionView>> transactions;

  /**
   * This is kept apart from emptyWalletResponseMsg below, and nothing in this class decides which
   * of the two is filled.
   */
  private String noTransactionsMsg;

  private String emptyWalletResponseMsg;

}
