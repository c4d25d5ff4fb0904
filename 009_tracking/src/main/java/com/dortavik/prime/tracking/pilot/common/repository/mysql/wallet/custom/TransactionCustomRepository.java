/*
 * Builds and runs a paged native SQL search over account_transaction. Rows are filtered by a
 * created-time range plus optional debit account, credit account and transaction number lists.
 * getTransactionIdsForFilters takes WHERE fragments from a fixed map, joins them with AND into a
 * row query and a COUNT query, and binds the same parameters to both through setParameters. The
 * rows come back as CustomAccountTransaction beans inside a PaginationDto that also carries the
 * page count. Clause selection and parameter binding use the same emptiness checks, so every named
 * parameter in the SQL is bound and no extra one is set.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.wallet.custom;

import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.custom.CustomAccountTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
public class TransactionCustomRepository {

    private static final Logger log = LoggerFactory.getLogger(TransactionCustomRepository.class);

    @Autowired
    private EntityManager entityManager;

    /**
     * Maps a filter key to its SQL fragment. Each fragment names the parameters that setParameters
     * binds.
     */
    private static final Map<String, String> filterToWhereClauseMap ;


    /**
     * The quoted column aliases match CustomAccountTransaction property names, which aliasToBean
     * uses to fill each bean. The %s placeholder takes the AND-joined clauses.
     */
    private static final String PAGEABLE_BASE_QUERY = "Select at.debit_account_id as  \"debitAccountId\", at.credit_account_id as \"creditAccountId\", at.transaction_number as \"transactionNumber\"" +
        ",at.amount as \"amount\", at.debit_client as \"debitClient\", at.credit_client as \"creditClient\" " +
        "from account_transaction at WHERE %s";

    /**
     * Shares the row query's WHERE text, so the total counts exactly the rows being paged.
     */
    private static final String PAGEABLE_COUNT_QUERY = "Select COUNT(*) from account_transaction " +
        "at where %s";

    static {

        Map<String, String> map = new HashMap<>();

        // start and end are bound as epoch milliseconds, so created_timestamp is compared as a
        // number. BETWEEN includes both bounds, and only rows with is_active set pass.
        map.put("time", "at.created_timestamp BETWEEN (:start) AND (:end) AND at.is_active");

        map.put("debitAccounts","at.debit_account_id in (:debitAccountId)");

        map.put("creditAccounts","at.credit_account_id in (:creditAccountId)");

        map.put("txnNumber","at.transaction_number in (:transactionNumber)");

        filterToWhereClauseMap = Collections.unmodifiableMap(map);
    }

    @Transactional
    public PaginationDto getTransactionIdsForFilters(final DateTime start, final DateTime end, final List<Long> debitAccountId,
                                         final List<Long> creditAccountId, final List<String> transactionNumber, final int page, final int pageSize){

        PaginationDto result = new PaginationDto();
        result.setPageSize(pageSize);
        result.setCurrentPage(page);
        result.setTotalPages(0);

        // Without both bounds no query runs: the result keeps totalPages 0 and its objects are
        // never set.
        if (start == null || end == null) {
            return result;
        }
        List<String> whereAndClauses = new ArrayList<>();
        // The time clause is always added first, so the WHERE text is never empty and never starts
        // with AND.
        whereAndClauses.add(filterToWhereClauseMap.get("time"));

        // Null and empty lists both skip their clause, matching the test setParameters uses before
        // binding.
        if (!CollectionUtils.isEmpty(debitAccountId)) {
            whereAndClauses.add(filterToWhereClauseMap.get("debitAccounts"));
        }
        if (!CollectionUtils.isEmpty(creditAccountId)) {
            whereAndClauses.add(filterToWhereClauseMap.get("creditAccounts"));
        }
        if (!CollectionUtils.isEmpty(transactionNumber)) {
            whereAndClauses.add(filterToWhereClauseMap.get("txnNumber"));
        }
        String queryString;
        queryString = String.format(PAGEABLE_BASE_QUERY, whereAndClauses.stream().collect(Collectors.joining(" AND ")));
        // Unwrapped to the Hibernate Query so its result transformer can map native rows to beans.
        Query query = entityManager.createNativeQuery(queryString).unwrap(Query.class)
            .setResultTransformer(Transformers.aliasToBean(CustomAccountTransaction.class));

        setParameters(query, start, end, debitAccountId, creditAccountId, transactionNumber);
        // Pages are zero-based: page 2 with pageSize 20 skips 40 rows and returns at most rows 41
        // to 60.
        query.setFirstResult(page * pageSize);
        query.setMaxResults(pageSize);
        String countQueryString = String.format(PAGEABLE_COUNT_QUERY, whereAndClauses.stream().collect(Collectors.joining(" AND ")));
        Query countQuery = entityManager.createNativeQuery(countQueryString).unwrap(Query.class);
        setParameters(countQuery, start, end, debitAccountId, creditAccountId, transactionNumber);
        // The cast expects COUNT(*) from this native query to arrive as a BigInteger.
        final long countResults = ((BigInteger) countQuery.uniqueResult()).longValue();
        // Rounds up so a partial last page is counted: 45 rows at 20 per page gives 2.25, which
        // becomes 3 pages.
        result.setTotalPages((int) Math.ceil((double) countResults / pageSize));

        // The page query runs after the count, inside the same transaction.
        result.setObjects(query.list());
        return result;
    }

    /**
     * Binds start and end on every call, because the time clause is always present. Each list is
     * bound only when its clause was added.
     */
    private void setParameters(Query query, DateTime start, DateTime end, List<Long> debitAccountId,
                               final List<Long> creditAccountId, List<String> transactionNumber) {

        query.setParameter("start", start.getMillis());
        query.setParameter("end", end.getMillis());

        if (!CollectionUtils.isEmpty(debitAccountId)) {
            query.setParameter("debitAccountId", debitAccountId);
        }
        if (!CollectionUtils.isEmpty(creditAccountId)) {
            query.setParameter("creditAccountId", creditAccountId);
        }
        if (!CollectionUtils.isEmpty(transactionNumber)) {
            query.setParameter("transactionNumber", transactionNumber);
        }
    }
}
