/*
 * Reads payout components by payout, transaction, category or name through Spring Data derived
 * queries. Every method except the last returns only active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutComponentRepository extends
        JpaRepository<PilotPayoutComponent, Long> {

    List<PilotPayoutComponent> findByPilotPayoutIdInAndIsActiveIsTrue(
            List<Long> pilotPayoutIds);

    /**
     * Also requires deductFromTransaction to equal the given transaction type.
     */
    List<PilotPayoutComponent> findByPilotPayoutIdInAndDeductFromTransactionAndIsActiveIsTrue(
            List<Long> pilotPayoutIds, PilotPayoutTransactionType deductPayoutFrom);

    /**
     * Sorted ascending by the stored componentCategory value.
     */
    List<PilotPayoutComponent> findByPilotPayoutIdAndIsActiveIsTrueOrderByComponentCategory(
            Long pilotPayoutId);

    List<PilotPayoutComponent> findByPilotPayoutIdInAndComponentCategoryInAndIsActiveTrue(
            List<Long> pilotPayoutIds, List<ComponentCategory> componentCategories);

    List<PilotPayoutComponent> findByPilotPayoutIdInAndComponentNameInAndIsActiveTrue(
            List<Long> pilotPayoutIds,List<ComponentName> componentNames );

    /**
     * A row must satisfy all three filters: its payout id, category and name must each be in their
     * lists.
     */
    List<PilotPayoutComponent> findByPilotPayoutIdInAndComponentCategoryInAndComponentNameInAndIsActiveTrue(
            List<Long> pilotPayoutIds,List<ComponentCategory> componentCategories,List<ComponentName> componentNames );

    List<PilotPayoutComponent> findByPayoutTransactionIdInAndIsActiveTrue(List<Long> payoutTransactionIds);

    /**
     * Unlike the other methods, this one has no isActive filter, so inactive components of the
     * transaction are returned too.
     */
    List<PilotPayoutComponent> findByPayoutTransactionId(Long payoutTransactionId);
}
