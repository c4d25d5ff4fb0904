/*
 * Runs the real security transaction, account and account transaction services together, with each
 * repository mocked onto one of three lists, so balances and ledger rows come from the services'
 * own logic. The test credits 500 for pilot 5 and duty 11, refunds that active credit and credits
 * 300. It then raises a 120 debit that moves money only once approved. Account ids are given on
 * first save, account transactions are appended on every save, and ledger rows are added once and
 * then changed in place. Worked numbers: 500 − 500 + 300 = 300, then 300 − 120 = 180.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.Account;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.AccountTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotSecurityTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.AccountRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.AccountTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.custom.TransactionCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.impl.AccountServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.impl.AccountTransactionServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.accountant.validations.ValidateAccountTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PilotSecurityDebitDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityDebitReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The security wallet over the real account services (rows kept in memory): a duty's deduction is
 * credited, a changed deduction is refunded and credited again, an approved debit leaves it.
 */
public class PilotSecurityWalletTest {

  private final List<Account> accounts = new ArrayList<>();
  private final List<AccountTransaction> accountTransactions = new ArrayList<>();
  /**
   * Ledger rows in the order they were first saved; the assertions index into it.
   */
  private final List<PilotSecurityTransaction> ledger = new ArrayList<>();

  @Test
  public void changedDeductionIsRefundedAndCreditedAgainAndAnApprovedDebitLeavesTheWallet() {
    PilotSecurityTransactionServiceImpl wallet = wallet();

    // Duty 11 is credited 500; the next step refunds the active credit's amount, 500, before the
    // 300 credit.
    wallet.transferAmount(5L, 11L, 500.0);
    // A recomputed deduction of 300 for the same duty, as the payout event handler applies it.
    wallet.refund(5L, 11L, wallet.getByPilotIdAndDutyIdAndIsActive(5L, 11L).getAmount());
    wallet.transferAmount(5L, 11L, 300.0);

    // 500 credited, 500 refunded and 300 credited leave 300.
    assertEquals(Double.valueOf(300.0), wallet.getBalance(5L));
    PilotSecurityTransaction credit = wallet.getByPilotIdAndDutyIdAndIsActive(5L, 11L);
    assertEquals(Double.valueOf(300.0), credit.getAmount());
    assertEquals(Double.valueOf(300.0), credit.getClosingBalance());
    // The refunded row is the first credit, marked in place rather than replaced.
    assertEquals(SecurityTransactionStatus.REFUNDED, ledger.get(0).getStatus());
    assertFalse(ledger.get(0).getIsActive());

    // P5 resolves to pilot id 5 through the user service mock set up in wallet().
    wallet.addDebit(new PilotSecurityDebitDto("P5", 120.0, SecurityDebitReason.ASSET_LOSS,
        "lost tarpaulin", null), 2L);
    // Index 2 comes after the 500 and 300 credits, so the test relies on the refund adding no
    // ledger row of its own.
    PilotSecurityTransaction debit = ledger.get(2);
    assertEquals(Double.valueOf(300.0), wallet.getBalance(5L));   // pending: nothing moved yet
    assertEquals("Success. Status updated :true", wallet.updatePilotSecurityTransactionStatus(
        debit, SecurityTransactionStatus.APPROVED, 3L));
    // Approval moves the 120: 300 − 120 = 180.
    assertEquals(Double.valueOf(180.0), wallet.getBalance(5L));
    assertEquals(Double.valueOf(180.0), debit.getClosingBalance());
    // A second approval to the same status is refused with this message.
    assertEquals("Payout is already in the requested status. Status updated :false",
        wallet.updatePilotSecurityTransactionStatus(debit, SecurityTransactionStatus.APPROVED, 3L));
  }

  private PilotSecurityTransactionServiceImpl wallet() {
    AccountRepository accountRepository = mock(AccountRepository.class);
    // Both finders answer from the list through account(); here the write variant behaves exactly
    // like the plain one.
    when(accountRepository.findByClientIdAndRefId(any(), any())).thenAnswer(i -> account(
        i.getArgument(0), i.getArgument(1)));
    when(accountRepository.findByClientIdAndRefIdForWrite(any(), any())).thenAnswer(i -> account(
        i.getArgument(0), i.getArgument(1)));
    when(accountRepository.findByIdForWrite(any())).thenAnswer(i -> accounts.stream()
        .filter(a -> a.getId().equals(i.getArgument(0))).findFirst().orElse(null));
    when(accountRepository.save(any(Account.class))).thenAnswer(i -> {
      Account a = i.getArgument(0);
      // A new account gets the next id, 1 for the first, and is kept; saving it again only returns
      // it.
      if (null == a.getId()) {
        a.setId((long) accounts.size() + 1);
        accounts.add(a);
      }
      return a;
    });
    AccountServiceImpl accountService = new AccountServiceImpl();
    ReflectionTestUtils.setField(accountService, "accountRepository", accountRepository);

    AccountTransactionRepository transactionRepository = mock(AccountTransactionRepository.class);
    when(transactionRepository.save(any(AccountTransaction.class))).thenAnswer(i -> {
      // Every save appends, including a repeat save of the same row.
      accountTransactions.add(i.getArgument(0));
      return i.getArgument(0);
    });
    // The transaction number is compared with equals, while the debit and credit clients are
    // compared with ==, by identity.
    when(transactionRepository.findByTransactionNumberAndDebitClientAndCreditClient(any(), any(),
        any())).thenAnswer(i -> accountTransactions.stream()
        .filter(t -> t.getTransactionNumber().equals(i.getArgument(0))
            && t.getDebitClient() == i.getArgument(1) && t.getCreditClient() == i.getArgument(2))
        .findFirst().orElse(null));

    PilotSecurityTransactionRepository repository = mock(PilotSecurityTransactionRepository.class);
    when(repository.save(any(PilotSecurityTransaction.class))).thenAnswer(i -> {
      PilotSecurityTransaction t = i.getArgument(0);
      if (!ledger.contains(t)) {
        // A null flag becomes true on first save; an explicit false is kept.
        t.setIsActive(null == t.getIsActive() || t.getIsActive());
        ledger.add(t);
      }
      return t;
    });
    // Duty ids are compared with Objects.equals, so a row without a duty matches a null duty id;
    // the status is compared by identity, and only active rows count.
    when(repository.findByPilotIdAndDutyIdAndStatusAndIsActiveTrue(any(), any(), any()))
        .thenAnswer(i -> ledger.stream().filter(t -> t.getPilotId().equals(i.getArgument(0))
            && Objects.equals(t.getDutyId(), i.getArgument(1)) && t.getStatus() == i.getArgument(2)
            && t.getIsActive()).findFirst().orElse(null));
    UserService userService = mock(UserService.class);
    when(userService.findByEmpCode("P5")).thenReturn(User.builder().id(5L).empCode("P5").build());

    PilotSecurityTransactionServiceImpl wallet = new PilotSecurityTransactionServiceImpl();
    ReflectionTestUtils.setField(wallet, "repository", repository);
    ReflectionTestUtils.setField(wallet, "accountService", accountService);
    ReflectionTestUtils.setField(wallet, "userService", userService);
    // Built through its constructor with a real validator; the custom repository and the property
    // service are bare mocks.
    ReflectionTestUtils.setField(wallet, "accountTransactionService",
        new AccountTransactionServiceImpl(transactionRepository, new ValidateAccountTransaction(),
            accountService, mock(TransactionCustomRepository.class),
            mock(PrimePropertyService.class)));
    return wallet;
  }

  private Account account(Object client, Object refId) {
    // Same rule as the transaction finder: the client is compared by identity and the ref id with
    // equals.
    return accounts.stream().filter(a -> a.getClientId() == client && a.getRefId().equals(refId))
        .findFirst().orElse(null);
  }
}
