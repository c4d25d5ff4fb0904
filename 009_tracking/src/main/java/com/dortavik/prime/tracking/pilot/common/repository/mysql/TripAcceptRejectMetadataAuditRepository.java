/*
 * Reads TripAcceptRejectMetadataAudit history rows for a set of line-haul trip ids in a single
 * JPQL query.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadataAudit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TripAcceptRejectMetadataAuditRepository extends JpaRepository<TripAcceptRejectMetadataAudit, Long> {

    /**
     * Sorts by lastUpdatedTimestamp descending, so the most recently updated row across all given
     * trips comes first, and rows for different trips are interleaved.
     */
    @Query("FROM TripAcceptRejectMetadataAudit WHERE lineHaulTripId in (:ids) ORDER BY lastUpdatedTimestamp DESC ")
    List<TripAcceptRejectMetadataAudit> findByIdOrderByLastUpdatedTimestampAsc(@Param("ids") List<Long> ids);
}
