/*
 * Summarises a wallet statement as credit, debit, pending-approval and payable totals, plus a list
 * of WalletTransactionDto entries, and skips undeclared JSON fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"creditAmount","debitAmount",
    "approvalPendingAmount", "payableAmount", "transactionLogDTOS"})}))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class WalletStatementDto {

  private Double creditAmount;

  private Double debitAmount;

  private Double approvalPendingAmount;

  private Double payableAmount;

  private List<WalletTransactionDto> transactionLogDTOS;

}
