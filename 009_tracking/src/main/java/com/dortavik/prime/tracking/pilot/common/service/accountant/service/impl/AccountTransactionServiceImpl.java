/*
 * Moves money between wallet accounts and reads their transaction history. A transfer checks the
 * transfer type, rejects a repeated transaction number for the same client pair, loads or creates
 * both accounts, then writes one transaction row and both new balances in
 * createAndSaveTransaction. A refund finds the original transaction and runs that same method with
 * the two accounts swapped. Statements page through one account's transactions newest first, while
 * filtered queries resolve client and user filters to account ids before handing them to the
 * custom repository.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.Account;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.AccountTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.AccountTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.custom.TransactionCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountDetailsResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransactionRefundDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransferRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.AccountService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.AccountTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.validations.ValidateAccountTransaction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class AccountTransactionServiceImpl implements AccountTransactionService {

  /**
   * Page size for filtered queries, and the fallback for statements when the property service
   * supplies no value for PILOT_PAYOUT_PAGE_SIZE.
   */
  private static final int DEFAULT_PAGE_SIZE = 50;

  private final AccountTransactionRepository accountTransactionRepository;
  private final ValidateAccountTransaction validationService;
  private final AccountService accountService;
  private final TransactionCustomRepository customRepository;
  private final PrimePropertyService primePropertyService;

  @Autowired
  public AccountTransactionServiceImpl(final AccountTransactionRepository
      accountTransactionRepository,
                                       final ValidateAccountTransaction validationService,
                                       final AccountService accountService,
                                       final TransactionCustomRepository customRepository,
                                       PrimePropertyService primePropertyService
  ) {
    this.accountTransactionRepository = accountTransactionRepository;
    this.validationService = validationService;
    this.accountService = accountService;
    this.customRepository = customRepository;
    this.primePropertyService = primePropertyService;
  }

  @Override
  public AccountTransaction getByTransactionNumberAndDebitAndCreditClient(
      final String referenceNo,
      final ClientEnum debitClient,
      final ClientEnum creditClient
  ) {
    return accountTransactionRepository.findByTransactionNumberAndDebitClientAndCreditClient(
        referenceNo,
        debitClient,
        creditClient
    );
  }


  @Override
  public PaginationDto getStatement(
      @NotNull final ClientEnum clientId,
      final String userId,
      final int page
  ) {
    int pageSize = primePropertyService.getValueOrDefault(
        PrimePropertyName.PILOT_PAYOUT_PAGE_SIZE,
        DEFAULT_PAGE_SIZE,
        Integer.class
    );
    return getPaginatedTransactions(
        clientId,
        userId,
        page,
        pageSize
    );
  }

  private PaginationDto getPaginatedTransactions(
      final ClientEnum clientId,
      final String userId,
      final int page,
      final int size
  ) {
    Account account = accountService.getAccountByClientIdAndRefId(
        clientId,
        userId
    );
    // An unknown user gets an empty page with zero total pages and no page size, rather than an
    // error or a newly created account.
    if (Objects.isNull(account)) {
      return PaginationDto.builder()
          .objects(Collections.emptyList())
          .currentPage(0)
          .totalPages(0)
          .build();
    }
    Page<AccountTransaction> paginatedResult = getPaginatedResult(
        account.getId(),
        page,
        size
    );
    // currentPage echoes the requested zero-based page, even when that page is past the last one
    // and the content is empty.
    return PaginationDto.builder()
        .objects(paginatedResult.getContent())
        .currentPage(page)
        .pageSize(size)
        .totalPages(paginatedResult.getTotalPages())
        .build();
  }

  @Override
  public AccountTransaction save(final AccountTransaction accountTransaction) {
    return accountTransactionRepository.save(accountTransaction);
  }

  /**
   * rollbackFor = Exception.class also rolls back on checked exceptions, so a failure after the
   * transaction row is saved undoes it along with any account created or rebalanced in the same
   * call.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public AccountDetailsResponseDto initiateAccountTransaction(
      @Valid final AccountTransferRequestDto request
  ) {
    // The transfer type is checked before the duplicate lookup and before any account access.
    validationService.validateTransferType(request);
    return validateAndInitiateAccountTransfer(request);
  }

  private AccountDetailsResponseDto validateAndInitiateAccountTransfer(
      final AccountTransferRequestDto request
  ) {
    // The duplicate check runs before the accounts are read, so a repeated transaction number for
    // this debit/credit client pair reaches the validator before any account is created.
    isValidTransaction(request);
    // Both sides use the same reference id; the two accounts differ only by client, and either one
    // is created with balance 0 if it is missing.
    final Account debitUserAccount = accountService.getAccountForWrite(
        request.getDebitClient(),
        request.getRefId()
    );
    final Account creditUserAccount = accountService.getAccountForWrite(
        request.getCreditClient(),
        request.getRefId()
    );
    return createAndSaveTransaction(
        debitUserAccount,
        creditUserAccount,
        request.getAmount(),
        request.getTransactionNumber()
    );
  }

  @Override
  public AccountDetailsResponseDto createAndSaveTransaction(
      final Account debitUserAccount,
      final Account creditUserAccount,
      final BigDecimal amount,
      final String txnNumber
  ) {
    // Balances are computed from the values the caller loaded, e.g. debit 100 and credit 20 with
    // amount 30 give 70 and 50, which the response reports.
    final BigDecimal debitUpdatedBalance = debitUserAccount.getBalance().subtract(amount);
    final BigDecimal creditUpdatedBalance = creditUserAccount.getBalance().add(amount);

    final AccountTransaction transaction = AccountTransaction.builder()
        .debitAccountId(debitUserAccount.getId())
        .creditAccountId(creditUserAccount.getId())
        .amount(amount)
        .transactionNumber(txnNumber)
        .debitClient(debitUserAccount.getClientId())
        .creditClient(creditUserAccount.getClientId())
        .build();

    // Recomputes the same values as above, since neither balance has been set yet, and tags both
    // accounts with the transaction number.
    debitUserAccount.setBalance(debitUserAccount.getBalance().subtract(amount));
    debitUserAccount.setLatestTransactionId(txnNumber);

    creditUserAccount.setBalance(creditUserAccount.getBalance().add(amount));
    creditUserAccount.setLatestTransactionId(txnNumber);

    // The transaction row is saved first, then both accounts; when reached through a transfer or
    // refund, all three saves share that method's transaction.
    accountTransactionRepository.save(transaction);
    accountService.save(debitUserAccount);
    accountService.save(creditUserAccount);
    return new AccountDetailsResponseDto(amount, debitUpdatedBalance, creditUpdatedBalance,
        txnNumber);
  }

  /**
   * Returns nothing; any rejection of an existing transaction for this number and client pair is
   * left to the validator.
   */
  private void isValidTransaction(final AccountTransferRequestDto request) {
    final AccountTransaction transaction = getByTransactionNumberAndDebitAndCreditClient(
        request.getTransactionNumber(),
        request.getDebitClient(),
        request.getCreditClient()
    );
    validationService.validateAccountTransactionShouldNotExist(transaction);
  }

  @Override
  public PaginationDto getPaginatedResult(
      final TransactionFilter transactionFilter,
      final int page
  ) {
    // Filters are validated first; a client list that is null or empty leaves its account-id list
    // null, and that null is passed on as is.
    validationService.validateFilters(transactionFilter);
    List<Long> debitAccountId = null;
    List<Long> creditAccountId = null;

    if (!CollectionUtils.isEmpty(transactionFilter.getDebitClient())) {
      // User ids are shared by both sides, so each side resolves to every account of the listed
      // clients for the listed users, e.g. two clients and two users can yield up to four
      // accounts.
      List<Account> debitClients = accountService.getAccountByClientIdInAndRefIdIn(
          transactionFilter.getDebitClient(),
          transactionFilter.getUserId()
      );
      debitAccountId = debitClients.stream().map(Account::getId).collect(Collectors.toList());
    }
    if (!CollectionUtils.isEmpty(transactionFilter.getCreditClient())) {
      List<Account> creditClients = accountService.getAccountByClientIdInAndRefIdIn(
          transactionFilter.getCreditClient(),
          transactionFilter.getUserId()
      );
      creditAccountId = creditClients.stream().map(Account::getId).collect(Collectors.toList());
    }
    return getTransactionsForFilters(
        transactionFilter.getStartDate(),
        transactionFilter.getEndDate(),
        debitAccountId,
        creditAccountId,
        transactionFilter.getTransactionNumber(),
        page
    );
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public AccountDetailsResponseDto refundTransaction(@Valid final AccountTransactionRefundDto request
  ) {
    log.info(
        "Initiated the refund transaction for transaction number {}",
        request.getTransactionNo()
    );
    // The requested amount is converted through a double into a BigDecimal before it is compared
    // and posted.
    final BigDecimal amountToBeRefunded = BigDecimal.valueOf(request.getAmountToBeRefunded()
        .doubleValue());
    // The original is looked up with toAccount as its debit client and fromAccount as its credit
    // client, the reverse of the refund's own direction.
    final AccountTransaction accountTransaction =
        validateInitiallyDebitedTransactionAndAccount(
            request.getTransactionNo(),
            request.getToAccount(),
            request.getFromAccount()
        );
    // validate the amountToBeRefunded with debitedAmount
    validationService.validateTransactionAndAmountToRefund(
        amountToBeRefunded,
        accountTransaction
    );

    // validate the refund transaction not exists with same details
    validateRefundTransactionShouldNotExist(
        request.getTransactionNo(),
        request.getFromAccount(),
        request.getToAccount()
    );
    // The refund is written with the original transaction number and swapped clients, which is
    // exactly the key the duplicate check above searches for, so a second refund of the same
    // transaction reaches the validator as existing.
    return refundOnSuccess(
        accountTransaction,
        amountToBeRefunded
    );
  }

  private AccountDetailsResponseDto refundOnSuccess(
      final AccountTransaction accountTransaction,
      final BigDecimal amountToBeRefunded
  ) {
    // Accounts are reloaded by id from the original transaction: its debit account receives the
    // refund and its credit account pays it, e.g. an original 30 refunded in full takes 30 from
    // the credit side and adds 30 to the debit side.
    final Account toAccount = accountService.getAccountByIdForWrite(
        accountTransaction.getDebitAccountId());
    final Account fromAccount = accountService.getAccountByIdForWrite(
        accountTransaction.getCreditAccountId());
    return createAndSaveTransaction(
        fromAccount,
        toAccount,
        amountToBeRefunded,
        accountTransaction.getTransactionNumber()
    );
  }

  private void validateRefundTransactionShouldNotExist(
      final String transactionNumber,
      final ClientEnum debitClient,
      final ClientEnum creditClient
  ) {
    final AccountTransaction transaction = getByTransactionNumberAndDebitAndCreditClient(
        transactionNumber,
        debitClient,
        creditClient
    );
    validationService.validateAccountTransactionShouldNotExist(transaction);
  }

  private AccountTransaction validateInitiallyDebitedTransactionAndAccount(
      final String transactionNumber,
      final ClientEnum debitClient,
      final ClientEnum creditClient
  ) {
    final AccountTransaction transaction = getByTransactionNumberAndDebitAndCreditClient(
        transactionNumber,
        debitClient,
        creditClient
    );
    validationService.validateAccountTransactionShouldExist(transaction);
    return transaction;
  }

  private PaginationDto getTransactionsForFilters(
      final DateTime startDate,
      final DateTime endDate,
      final List<Long> debitAccountId,
      final List<Long> creditAccountId,
      final List<String> transactionNumber,
      final int page
  ) {
    // Filtered queries always use the fixed page size of 50, not the statement property.
    return customRepository.getTransactionIdsForFilters(
        startDate,
        endDate,
        debitAccountId,
        creditAccountId,
        transactionNumber,
        page,
        DEFAULT_PAGE_SIZE
    );
  }

  /**
   * Used by statements: it matches rows where the account is on either side, sorts newest
   * createdTimestamp first and takes zero-based page numbers.
   */
  private Page<AccountTransaction> getPaginatedResult(
      final Long accountId,
      final int pageNo,
      final int pageSize
  ) {
    Pageable page = PageRequest.of(
        pageNo,
        pageSize,
        Sort.Direction.DESC,
        "createdTimestamp"
    );
    return accountTransactionRepository.findByDebitAccountIdOrCreditAccountId(
        accountId,
        accountId,
        page
    );
  }

}
