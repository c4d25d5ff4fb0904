/*
 * Looks up pit stop records for a route given by its start and end hubs.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.SectionalAwayPitStops;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SectionalAwayPitStopsRepository extends JpaRepository<SectionalAwayPitStops, Long> {

    /**
     * The explicit query overrides name-derived criteria, so only the two hub fields are compared,
     * in the given direction; swapping the ids finds the reverse route.
     */
    @Query("from SectionalAwayPitStops where (startHub = :startHubId)AND (endHub = :endHubId)")
    List<SectionalAwayPitStops> findByStartHubIdAndEndHubIdAndIsActive(@Param("startHubId") Long startHubId,
            @Param("endHubId") Long endHubId);
}
