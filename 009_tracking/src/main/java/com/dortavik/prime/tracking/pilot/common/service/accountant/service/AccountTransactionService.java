/*
 * Declares the transfer, refund and statement operations over account transactions. Transfers and
 * refunds move an amount between a debit account and a credit account and report the resulting
 * balances. Statements and filtered queries return their results one page at a time.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.Account;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.AccountTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountDetailsResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransactionRefundDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransferRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.TransactionFilter;

import java.math.BigDecimal;

public interface AccountTransactionService {

  AccountDetailsResponseDto initiateAccountTransaction(final AccountTransferRequestDto request);

  /**
   * A transaction is identified by its number together with both client sides, so the same number
   * can be reused by a transaction between another client pair.
   */
  AccountTransaction getByTransactionNumberAndDebitAndCreditClient(
      final String referenceNo,
      final ClientEnum debitClient,
      final ClientEnum creditClient
  );

  PaginationDto getStatement(
      final ClientEnum clientId,
      final String userId,
      final int page
  );

  AccountTransaction save(final AccountTransaction accountTransaction);

  AccountDetailsResponseDto createAndSaveTransaction(
      final Account debitUserAccount,
      final Account creditUserAccount,
      final BigDecimal amount,
      final String txnNumber
  );

  PaginationDto getPaginatedResult(final TransactionFilter transactionFilter, final int page);

  AccountDetailsResponseDto refundTransaction(final AccountTransactionRefundDto request);
}
