/*
 * Stores payout strings per pilot code and language, with lookups for recent entries and for an
 * exact string.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PrimaryPilotPayout;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface PrimaryPilotPayoutRepository extends CrudRepository<PrimaryPilotPayout, Long> {

    /**
     * Native query returning at most ten active rows for the code and language, ordered by
     * created_at with the newest first.
     */
    @Query(value = "select * from primary_pilot_payout where pilot_code = ?1 and language = ?2 "
            + "and is_active = 1 order by created_at desc limit 10", nativeQuery = true)
    List<PrimaryPilotPayout> findLastTenPrimaryPilotPayoutWithLanguage(String pilotCode,
            String language);

    /**
     * Tests whether the exact string already exists as an active row for the language, without
     * loading the entity.
     */
    boolean existsByPilotPayoutStringAndLanguageAndIsActiveTrue(String pilotPayoutString,
            String language);

    PrimaryPilotPayout findByPilotPayoutStringAndLanguageAndIsActiveTrue(String payoutString,
            String language);
}
