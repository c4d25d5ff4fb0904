/*
 * Declares the wallet account lookups and writes, keyed by client and reference id, with separate
 * read and ForWrite variants. getBalance takes a non-null client, and the batch lookup takes
 * numeric reference ids.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.Account;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.math.BigDecimal;
import java.util.List;

import lombok.NonNull;

public interface AccountService {

  BigDecimal getBalance(@NonNull final ClientEnum clientId, String userId);

  Account getAccountForWrite(final ClientEnum clientId, final String userId);

  Account getAccountByClientIdAndRefId(final ClientEnum clientId, final String userId);

  Account getAccountByClientIdAndRefIdForWrite(final ClientEnum clientId, final String userId);

  List<Account> getAccountByClientIdInAndRefIdIn(
      final List<ClientEnum> clientId,
      final List<Long> userId
  );

  Account getAccountByIdForWrite(final Long id);

  Account save(final Account account);

}
