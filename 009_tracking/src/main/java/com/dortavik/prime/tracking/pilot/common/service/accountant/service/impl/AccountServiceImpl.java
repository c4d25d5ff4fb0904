/*
 * Implements account access on top of AccountRepository: lookups pass straight through, while
 * getBalance and getAccountForWrite supply defaults for a missing account. getAccountForWrite
 * reads through the repository's ForWrite finder and, when nothing is found, saves a new
 * zero-balance account so callers get a stored account back rather than null.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.Account;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.AccountRepository;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.AccountService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AccountServiceImpl implements AccountService {

  @Autowired
  private AccountRepository accountRepository;

  @Override
  public BigDecimal getBalance(
      @NonNull final ClientEnum clientId,
      final String userId
  ) {
    final Account account = getAccountByClientIdAndRefId(
        clientId,
        userId
    );
    final BigDecimal balance;
    // A client/user pair with no account reports a zero balance instead of null, and no account is
    // created by this read.
    if (Objects.isNull(account)) {
      balance = new BigDecimal("0");
    } else {
      balance = account.getBalance();
    }
    return balance;
  }

  @Override
  public Account getAccountForWrite(
      final ClientEnum clientId,
      final String userId
  ) {
    Account account = getAccountByClientIdAndRefIdForWrite(
        clientId,
        userId
    );
    if (Objects.isNull(account)) {
      log.info(
          "Creating account for clientId {}, userId {}",
          clientId,
          userId
      );
      // Created and saved in the caller's context, so during a transfer the new account joins the
      // same transaction as the balance updates.
      account = createNewAccount(
          clientId,
          userId
      );
    }
    return account;
  }

  private Account createNewAccount(
      final ClientEnum clientId,
      final String userId
  ) {
    // New accounts start with a balance of 0 for the given client and user id.
    Account account = new Account(
        clientId,
        new BigDecimal("0"),
        userId
    );
    account = save(account);
    return account;
  }

  @Override
  public Account getAccountByClientIdAndRefId(
      final ClientEnum clientId,
      final String userId
  ) {
    return accountRepository.findByClientIdAndRefId(
        clientId,
        userId
    );
  }

  @Override
  public Account getAccountByClientIdAndRefIdForWrite(
      final ClientEnum clientId,
      final String userId
  ) {
    return accountRepository.findByClientIdAndRefIdForWrite(
        clientId,
        userId
    );
  }

  @Override
  public List<Account> getAccountByClientIdInAndRefIdIn(
      final List<ClientEnum> clientId,
      final List<Long> userId
  ) {
    // The repository matches reference ids as strings, so numeric ids are converted first, e.g.
    // 42L becomes "42"; any client in the list can pair with any id in the list.
    return accountRepository.findByClientIdInAndRefIdIn(
        clientId,
        userId.stream().map(String::valueOf).collect(Collectors.toList())
    );
  }

  @Override
  public Account getAccountByIdForWrite(
      final Long id
  ) {
    return accountRepository.findByIdForWrite(id);
  }

  @Override
  public Account save(final Account account) {
    return accountRepository.save(account);
  }
}
