package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutInvoice;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The paged queries order by id so that successive pages do not repeat or skip rows while the data
 * is unchanged.
 */
public interface PayoutInvoiceRepository extends JpaRepository<PayoutInvoice, Long> {

    /**
     * Only active invoices are returned, as an empty list when none match.
     */
    List<PayoutInvoice> findByPayoutIdInAndIsActiveTrue(List<Long> payoutIds);

    /**
     * Fetch payout invoices with url not null, isActive true with timestamp between input dates
     *
     * @param from
     * @param to
     * @param pageable
     * @return
     */
    Page<PayoutInvoice> findByCreatedTimestampBetweenAndUrlIsNotNullAndIsActiveTrueOrderById
    (DateTime from, DateTime to, Pageable pageable);

    /**
     * Fetch payout invoices with url not null, isActive true with timestamp between input dates & pilot ids filter
     *
     * @param from
     * @param to
     * @param pilotIds
     * @param pageable
     * @return
     */
    Page<PayoutInvoice> findByCreatedTimestampBetweenAndUrlIsNotNullAndPilotIdInAndIsActiveTrueOrderById
    (DateTime from, DateTime to, List<Long> pilotIds, Pageable pageable);

}
