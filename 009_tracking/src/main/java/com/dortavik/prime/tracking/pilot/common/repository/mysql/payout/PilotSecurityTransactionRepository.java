/*
 * Spring Data lookups over pilot security transactions, by pilot, duty, transaction number, status
 * and creation time. Some methods filter on the active flag and some do not, so the same duty can
 * show both current and inactive rows depending on the query used.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotSecurityTransactionRepository extends
        JpaRepository<PilotSecurityTransaction, Long> {

    /**
     * No status or active filter, so the list holds every recorded transaction for the pilots.
     */
    List<PilotSecurityTransaction> findByPilotIdIn(List<Long> pilotIds);

    PilotSecurityTransaction findByPilotIdAndStatus(Long pilotId, SecurityTransactionStatus status);

    List<PilotSecurityTransaction> findByPilotIdInAndStatus(List<Long> pilotIds,
            SecurityTransactionStatus status);

    PilotSecurityTransaction findByDutyIdAndIsActiveTrue(Long dutyId);

    PilotSecurityTransaction findByTransactionNumberAndIsActiveTrue(String transactionNumber);

    /**
     * The second argument is matched against the duty id. A single entity is returned, so it
     * expects one active row in that status.
     */
    PilotSecurityTransaction findByPilotIdAndDutyIdAndStatusAndIsActiveTrue(Long pilotId, Long id,
            SecurityTransactionStatus status);

    List<PilotSecurityTransaction> findByDutyIdAndStatusAndIsActiveTrue(Long dutyId,
            SecurityTransactionStatus status);

    /**
     * Report and listing lookups, inactive (refunded) rows included.
     */
    Page<PilotSecurityTransaction> findByCreatedTimestampBetweenAndStatusIn(DateTime start,
            DateTime end, List<SecurityTransactionStatus> statuses, Pageable pageable);

    Page<PilotSecurityTransaction> findByPilotIdAndCreatedTimestampBetweenAndStatusIn(
            Long pilotId, DateTime start, DateTime end, List<SecurityTransactionStatus> statuses,
            Pageable pageable);

    /**
     * Includes inactive rows; results are ordered by creation time with the newest first, giving a
     * duty's transaction history for one pilot.
     */
    List<PilotSecurityTransaction> findByPilotIdAndDutyIdOrderByCreatedTimestampDesc(Long pilotId,
            Long dutyId);
}
