/*
 * Spring Data lookups over payout periods, all restricted to active rows, where a larger id is
 * treated as a later period when picking the latest or the previous one.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutPeriodRepository extends JpaRepository<PilotPayoutPeriod, Long> {

    PilotPayoutPeriod findFirstByIsActiveIsTrueOrderByIdDesc();

    List<PilotPayoutPeriod> findAllByIsActiveTrue();

    List<PilotPayoutPeriod> findAllByIsActiveTrueAndIdIn(List<Long> periodIds);

    /**
     * Finds the active period just before the given id: with active ids 3, 5 and 8, passing 8
     * yields 5, and passing 3 yields null.
     */
    PilotPayoutPeriod findTop1ByIdLessThanAndIsActiveTrueOrderByIdDesc(Long payoutPeriodId);

    PilotPayoutPeriod findByIdAndIsActiveTrue(Long payoutPeriodId);
}
