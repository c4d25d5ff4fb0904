package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Every finder here filters on isActive true. IsActiveTrue and IsActiveIsTrue produce the same
 * condition.
 */
public interface PayoutReferenceRepository extends JpaRepository<PayoutReference, Long> {
    /**
     * Returns payout reference for transaction IDs and reference types
     *
     * @param payoutTransactionIds
     * @param referenceTypes
     * @return
     */
    List<PayoutReference> findByTransactionIdInAndReferenceTypeInAndIsActiveTrue(List<Long> payoutTransactionIds, List<ReferenceType> referenceTypes);

    /**
     * Returns payout reference for transaction IDs
     *
     * @param payoutTransactionIds
     * @return
     */
    List<PayoutReference> findByTransactionIdInAndIsActiveTrue(List<Long> payoutTransactionIds);

    /**
     * This returns a list because one transaction can carry several active references.
     */
    List<PayoutReference> findByTransactionIdAndIsActiveTrue(Long payoutTransactionId);

    List<PayoutReference> findByTransactionIdAndReferenceTypeInAndIsActiveIsTrue(
            Long transactionId, List<ReferenceType> referenceTypes);

    /**
     * Returns payout reference for input reference ids and reference type
     *
     * @param payoutReferenceIds
     * @param referenceTypes
     * @return
     */
    List<PayoutReference> findByReferenceIdInAndReferenceTypeInAndIsActiveTrue(
            List<Long> payoutReferenceIds ,List<ReferenceType> referenceTypes);

    /**
     * A single-entity return: null when nothing matches, and a non-unique result exception when
     * more than one active row matches.
     */
    PayoutReference findByReferenceIdAndReferenceTypeAndIsActiveTrue(Long referenceId, ReferenceType refType );
}
