/*
 * Reads payout transactions for pilots, by payout, status, type and time range. Native queries
 * take enum values as strings because they compare raw column values. Several of them find, for
 * each pilot, the earliest or latest row in a given status group and use it as a boundary for the
 * rows returned.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PilotPayoutTransactionRepository extends
        JpaRepository<PilotPayoutTransaction, Long> {

    List<PilotPayoutTransaction> findByPilotPayoutIdInAndIsActiveIsTrue(List<Long> payoutIds);

    List<PilotPayoutTransaction> findByPilotPayoutIdInAndPilotPayoutTransactionTypeAndIsActiveIsTrue(
            List<Long> payoutIds, PilotPayoutTransactionType payoutTransactionType);

    List<PilotPayoutTransaction> findByPilotPayoutIdInAndPilotPayoutTransactionTypeAndStatusAndIsActiveIsTrue(
            List<Long> payoutIds, PilotPayoutTransactionType payoutTransactionType,
            PilotPayoutStatus payoutStatus);

    List<PilotPayoutTransaction> findByPilotPayoutIdInAndStatusAndIsActiveIsTrue(
            List<Long> payoutIds, PilotPayoutStatus payoutStatus);

    /**
     * The first argument is compared with the end time and the second with the start time, so this
     * returns transactions that overlap the window. With a window from 10 to 20, a transaction
     * from 5 to 12 matches because 12 > 10 and 5 < 20; one ending exactly at 10 does not.
     */
    List<PilotPayoutTransaction> findByEndTimestampAfterAndStartTimestampBeforeAndPilotIdAndPilotPayoutTransactionTypeInAndIsActiveTrue(DateTime startTimestamp,
            DateTime endTimestamp, Long pilotId, List<PilotPayoutTransactionType> transactionType);

    /**
     * Among active transactions of this type that end before the given time, it returns the one
     * with the highest id, not the one with the latest end time.
     */
    PilotPayoutTransaction findTopByEndTimestampLessThanAndPilotIdAndPilotPayoutTransactionTypeAndIsActiveTrueOrderByIdDesc(
            DateTime endTimestamp, Long pilotId, PilotPayoutTransactionType pilotPayoutTransactionType);

    /**
     * Among transactions that end after the given time, it returns the one with the lowest id.
     */
    PilotPayoutTransaction findTopByEndTimestampGreaterThanAndPilotIdAndPilotPayoutTransactionTypeAndIsActiveTrueOrderByIdAsc(
            DateTime endTimestamp, Long pilotId, PilotPayoutTransactionType pilotPayoutTransactionType);

    /**
     * For each listed pilot, it finds the earliest end time among active rows of the type whose
     * status is in the third list, then returns all active rows of that type ending at or after
     * it. A pilot with no such rows gets a NULL minimum, so none of that pilot's rows are
     * returned.
     */
    @Deprecated
    @Query(value = "select * from pilot_payout_transaction p where is_active = 1 and transaction_type=?1 and end_timestamp>=(select min(end_timestamp) from pilot_payout_transaction where pilot_id=p.pilot_id and transaction_type=?1  and status in (?3) and is_active = 1) and pilot_id in (?2)", nativeQuery = true)
    List<PilotPayoutTransaction> findEditableTransactions(String pilotPayoutTransactionType,
            List<Long> pilots, List<String> freezedTransactions);

    /**
     * Same boundary rule as above, but across all transaction types, with the status list bound to
     * the second parameter.
     */
    @Query(value = "select * from pilot_payout_transaction p where is_active = 1 and end_timestamp>=(select min(end_timestamp) from pilot_payout_transaction where pilot_id=p.pilot_id and status in (?2) and is_active = 1) and pilot_id in (?1)", nativeQuery = true)
    List<PilotPayoutTransaction> findEditableTransaction(List<Long> pilots, List<String> freezedTransactions);

    PilotPayoutTransaction findTopByStatusNotInAndPilotIdAndEndTimestampGreaterThanAndIsActiveTrue(
            List<PilotPayoutStatus> status, Long pilotId, DateTime dateTime);

    /**
     * For each pilot, the subquery picks the active row of the type with the latest end time whose
     * status is outside the list. The result therefore has at most one row per pilot.
     */
    @Query(value = "select * from pilot_payout_transaction p where is_active and transaction_type=?2 and pilot_id in (?1) and id= "
            + " (select id from pilot_payout_transaction "
            + "where pilot_id=p.pilot_id and transaction_type=?2 and is_active and status not in (?3) "
            + "order by end_timestamp DESC limit 1)", nativeQuery = true)
    List<PilotPayoutTransaction> findLatestUnupdateableTransactionForPilotIdsAndTransactionType(
            List<Long> pilotIds, String transactionType, List<String> statuses);

    List<PilotPayoutTransaction> findByPilotPayoutTransactionTypeAndLastUpdatedTimestampBetweenAndIsActiveIsTrue(
            PilotPayoutTransactionType pilotPayoutTransactionType, DateTime startDateTime,
            DateTime endDateTime);

    PilotPayoutTransaction findByIdAndIsActiveTrue(Long pilotPayoutTransactionId);

    /**
     * Takes raw Long bounds that are compared directly with the stored columns. BETWEEN includes
     * both ends, and a row matches if either its last-update or processed time falls in range.
     */
    @Query(value = "select * from pilot_payout_transaction where is_active and pilot_id =?1 and status in (?2) and (last_updated_timestamp between ?3 and ?4 or processed_timestamp between ?3 and ?4)", nativeQuery = true)
    List<PilotPayoutTransaction> findByPilotIdAndStatusInAndLastUpdatedTimestampBetweenOrProcessedDateBetweenAndIsActiveIsTrue(
            Long pilotId, List<String> statuses, Long startTimestamp, Long endTimestamp);

    /**
     * SUM over no matching rows yields NULL, so callers get a null Double rather than zero.
     */
    @Query(value = "select sum(total_amount) from pilot_payout_transaction where is_active and (end_timestamp between ?1 and ?2) and pilot_id = ?3", nativeQuery = true)
    Double findTransactionAmountForDutyMonthByPilotId(Long dutyMonthStartTime,
            Long dutyMonthEndTime, Long pilotId);

    /**
     * Between includes both bounds; rows in the given status are matched by when they were last
     * updated.
     */
    List<PilotPayoutTransaction> findByStatusAndLastUpdatedTimestampBetweenAndIsActiveTrue(
            PilotPayoutStatus status, DateTime fromDate, DateTime toDate);
}
