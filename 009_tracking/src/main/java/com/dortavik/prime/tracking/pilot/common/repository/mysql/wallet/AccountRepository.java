/*
 * Spring Data CRUD access to Account rows keyed by client and reference id. The ForWrite variants
 * take a pessimistic write lock, so the caller can read and then update an account while other
 * lockers wait.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet;

import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.Account;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface AccountRepository extends CrudRepository<Account, Long> {

  Account findByClientIdAndRefId(ClientEnum clientId, String refId);

  /**
   * Matches every listed client against every listed reference id, not pair by pair. Clients A and
   * B with refs x and y can also return the A/y account.
   */
  List<Account> findByClientIdInAndRefIdIn(List<ClientEnum> clientIds, List<String> refIds);

  /**
   * PESSIMISTIC_WRITE locks the selected row until the surrounding transaction ends, so this
   * method needs an active transaction.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @Query(
      "Select t from Account t where t.clientId = :clientId and t.refId = :refId")
  Account findByClientIdAndRefIdForWrite(ClientEnum clientId,
      String refId);

  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @Query(
      "Select t from Account t where t.id = :id"
  )
  Account findByIdForWrite(Long id);

  @Override
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  Account save(Account account);
}
