/*
 * Spring Data CRUD access to AccountTransaction rows. It looks them up by id list, plain or paged,
 * by either account side, or by transaction number together with both client sides.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet;

import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.AccountTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;

public interface AccountTransactionRepository extends CrudRepository<AccountTransaction, Long> {

    List<AccountTransaction> findByIdIn(List<Long> ids);

    /**
     * Same id filter as the plain overload, but returns one page and its totals as set by the
     * Pageable.
     */
    Page<AccountTransaction> findByIdIn(List<Long> ids, Pageable pageable);

    /**
     * An account's transactions, the ones it paid and the ones it received.
     */
    Page<AccountTransaction> findByDebitAccountIdOrCreditAccountId(Long debitAccountId,
        Long creditAccountId, Pageable pageable);

    /**
     * Single result. A second row with the same number and client pair makes Spring Data throw
     * rather than pick one.
     */
    AccountTransaction findByTransactionNumberAndDebitClientAndCreditClient(
        String transactionNumber,
        ClientEnum debitClient,
        ClientEnum creditClient);

}
