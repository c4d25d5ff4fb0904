/*
 * Guard checks run before account transaction work. Each one returns normally when its condition
 * holds and otherwise throws a PrimeException. Most build that exception from an
 * AccountValidationErrorCodes entry; validateFilters instead hands its checks to the Validator
 * chain.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.validations;

import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.AccountTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransferRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.AccountValidationErrorCodes;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Function;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ValidateAccountTransaction {

  private static final Logger log = LoggerFactory.getLogger(ValidateAccountTransaction.class);

  /**
   * Passes only when the lookup found nothing. Any non-null transaction is treated as a duplicate.
   */
  public void validateAccountTransactionShouldNotExist(AccountTransaction accountTransaction) {
    if(Objects.nonNull(accountTransaction)) {
      throw new PrimeException(
          AccountValidationErrorCodes.DUPLICATE_TRANSACTION.asValidationError());
    }
  }

  public void validateTransferType(@Valid AccountTransferRequestDto accountTransferRequestDto) {
    // A transfer needs both a debit client and a credit client. Missing either one gives
    // INVALID_TRANSFER_TYPE.
    boolean isTransferTypeNotValid = accountTransferRequestDto.getDebitClient() == null || accountTransferRequestDto.getCreditClient() == null;
    if (isTransferTypeNotValid) {
      throw new PrimeException(AccountValidationErrorCodes.INVALID_TRANSFER_TYPE.asValidationError());
    }
  }


  public void validateFilters(TransactionFilter filters) {
    // The later predicates call methods on both dates, so they rely on the non-null check placed
    // ahead of them. Equal start and end fail isAfter. The window must be shorter than 60 days:
    // with a 60-day span, end minus 60 days equals the start, isBefore is false and the check
    // fails.
    Validator.of(filters, true)
        .validate(Function.identity(), (f) -> (f.getEndDate() != null && f.getStartDate() != null), "Start and End times can not be empty.")
        .validate(Function.identity(), (f) -> f.getEndDate().isAfter(f.getStartDate()), "Start time cannot be greater than End time")
        .validate(Function.identity(), (f) -> f.getEndDate().minusDays(60).isBefore(f.getStartDate()), "Duration selected should not exceed 60 days")
        .get();
  }

  public void validateAccountTransactionShouldExist(AccountTransaction transaction) {
    if(Objects.isNull(transaction)) {
      throw new PrimeException(
          AccountValidationErrorCodes.TRANSACTION_NOT_FOUND.asValidationError());
    }
  }

  /**
   * compareTo ignores scale and rejects only strictly larger amounts. Refunding exactly the
   * transaction amount passes, and 10.0 against 10.00 counts as equal.
   */
  public void validateTransactionAndAmountToRefund(BigDecimal amountToBeRefunded, AccountTransaction accountTransaction) {
    final BigDecimal transactionAmount = accountTransaction.getAmount();
    if(amountToBeRefunded.compareTo(transactionAmount) > 0) {
      log.error("Amount to be refunded is greater than actual transactional amount for creditAccount: {}, transactional amt: {}, amount to refund: {}",
          accountTransaction.getCreditAccountId(), transactionAmount, amountToBeRefunded);
      throw new PrimeException(
          AccountValidationErrorCodes.INSUFFICIENT_FUNDS.asValidationError());
    }
  }
}
