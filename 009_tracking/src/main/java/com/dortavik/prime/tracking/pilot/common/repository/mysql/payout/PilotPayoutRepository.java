/*
 * Spring Data lookups over pilot payouts, filtered by pilot, payout period and payout type. Query
 * names are turned into criteria by Spring, and every method except the id lookup returns only
 * active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutRepository extends JpaRepository<PilotPayout, Long> {

    List<PilotPayout> findByPilotPayoutPeriodIdAndIsActiveTrue(Long pilotPayoutPeriodId);

    /**
     * Returns a single entity, so it expects at most one active payout per pilot and period; no
     * match gives null.
     */
    PilotPayout findByPilotIdAndPilotPayoutPeriodIdAndIsActiveTrue(Long pilotId,
            Long pilotPayoutPeriodId);

    List<PilotPayout> findByPilotIdAndIsActiveTrue(Long pilotId);

    List<PilotPayout> findByPilotIdAndPilotPayoutPeriodIdInAndIsActiveTrue(Long pilotId,
            List<Long> pilotPayoutPeriodIds);

    List<PilotPayout> findByPilotIdInAndPilotPayoutPeriodIdInAndPilotPayoutTypeAndIsActiveTrue(
            List<Long> pilotId, List<Long> pilotPayoutPeriodIds, PilotPayoutType payoutType);

    /**
     * Matches on the payout's own id, not the pilot id, and does not filter on the active flag.
     */
    List<PilotPayout> findByIdIn(List<Long> pilotIds);

    List<PilotPayout> findByPilotPayoutPeriodIdAndPilotPayoutTypeAndIsActiveTrue(
            Long pilotPayoutPeriodId, PilotPayoutType payoutType);

    PilotPayout findByPilotPayoutPeriodIdAndPilotPayoutTypeAndPilotIdAndIsActiveTrue(
            Long pilotPayoutPeriodId, PilotPayoutType payoutType, Long pilotId);

    List<PilotPayout> findByPilotPayoutTypeAndPilotIdInAndIsActiveIsTrue(
            PilotPayoutType pilotPayoutType, List<Long> pilotIds);

    /**
     * The third argument is compared with the payout period id, so only one period is searched
     * across the listed pilots.
     */
    List<PilotPayout> findByPilotPayoutTypeAndPilotIdInAndPilotPayoutPeriodIdAndIsActiveIsTrue(
            PilotPayoutType pilotPayoutType, List<Long> pilotIds, Long dutyMonthId);

    List<PilotPayout> findByPilotPayoutTypeInAndPilotPayoutPeriodIdInAndIsActiveTrue(List<PilotPayoutType> type,
            List<Long> dutyMonths);
}
