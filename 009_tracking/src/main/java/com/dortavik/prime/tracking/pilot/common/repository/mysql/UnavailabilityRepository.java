/*
 * Queries Unavailability rows that block a referenced entity, identified by refId and refType,
 * over a time window. The native queries compare the numeric end_time and start_time columns with
 * Long arguments. The derived and JPQL methods use joda DateTime on the mapped timestamp fields
 * instead. Overlap rules differ between methods. Some bounds are inclusive and others strict, and
 * some methods filter on the active flag while others do not, so choose the method whose rule
 * matches the caller.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UnavailabilityRepository extends JpaRepository<Unavailability, Long> {

    Unavailability findByIdAndIsActiveIsTrue(Long id);

    /**
     * Positional parameters follow declaration order even though the SQL names ?4 before ?3: ?3
     * binds statuses and ?4 binds refType. Returns active rows that have not ended by currentTime,
     * with the earliest start first.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM unavailability WHERE ref_id IN (?1) AND end_time >= ?2 AND "
            + "ref_type in (?4) AND status IN (?3) AND is_active = TRUE ORDER BY start_time ASC")
    List<Unavailability> findUpcomingUnavailability(String refId, Long currentTime, List<String> statuses, String refType);

    /**
     * Selects active rows whose end_time falls inside from to to, with both ends inclusive.
     * Results are ordered by end_time ascending, so the last element ended most recently.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM unavailability WHERE ref_id = ?1 and end_time >= ?2 and end_time <= ?3"
            + " AND ref_type = ?4 and is_active = TRUE ORDER BY end_time ASC")
    List<Unavailability> findPreviousUnavailability(String refId, Long from, Long to, String refType);

    List<Unavailability> findByStatusAndIsActiveIsTrue(UnavailabilityStatus status);

    /**
     * Finds rows in the given status whose end has already passed, with currentTimestamp itself
     * counting as ended.
     */
    List<Unavailability> findByEndTimestampLessThanEqualAndStatusAndIsActiveIsTrue(DateTime currentTimestamp, UnavailabilityStatus status);

    /**
     * Inclusive overlap: a row matches when it ends at or after startTimestamp and starts at or
     * before endTimestamp.
     */
    List<Unavailability> findByRefIdAndEndTimestampGreaterThanEqualAndStartTimestampLessThanEqualAndStatusInAndIsActiveIsTrue
        (String refId, DateTime startTimestamp, DateTime endTimestamp, List<UnavailabilityStatus> status);

    /**
     * Inclusive overlap restricted to APPROVED active rows. Example: a row spanning 100 to 200
     * matches a window of 200 to 300, because end_time 200 is greater than or equal to 200.
     */
    @Query(nativeQuery = true, value = "SELECT * from unavailability where ref_id IN (?1) and end_time >= ?2 and start_time <= ?3 and"
            + " status = 'APPROVED' and is_active = TRUE")
    List<Unavailability> findUnavailableForDuration(List<String> refIds, Long dataStart, Long dataEnd);

    /**
     * Strict overlap with no active-flag filter. With the same example, a row spanning 100 to 200
     * does not match a window starting at 200, because 200 > 200 is false.
     */
    @Query("SELECT u FROM Unavailability u WHERE refType = :refType AND refId IN :refIDs AND startTimestamp < :endTime AND"
        + " endTimestamp > :startTime AND status = 'APPROVED'")
    List<Unavailability> findApprovedUnavailabilityBetween(@Param("refType") UnavailabilityRefType refType,
        @Param("refIDs") List<String> refIds, @Param("startTime") DateTime startTime, @Param("endTime") DateTime endTime);

    /**
     * Matches rows that started before startTimestamp and end after endTimestamp, so the whole
     * window lies strictly inside the row.
     */
    List<Unavailability> findByStartTimestampBeforeAndEndTimestampAfterAndRefIdInAndRefTypeAndStatusAndIsActive(DateTime
            startTimestamp, DateTime endTimestamp, List<String> refIds, UnavailabilityRefType refType, UnavailabilityStatus status,
            Boolean active);

    /**
     * Single-entity form of the containment query above; more than one matching row makes the call
     * fail.
     */
    Optional<Unavailability> findByStartTimestampBeforeAndEndTimestampAfterAndRefIdAndRefTypeAndStatusAndIsActive(DateTime startTimestamp,
            DateTime endTimestamp, String refId, UnavailabilityRefType refType, UnavailabilityStatus status, Boolean active);

    /**
     * Returns the active row for this entity and reason with the latest end timestamp, or null
     * when there is none.
     */
    Unavailability findTopByRefIdAndRefTypeAndReasonAndIsActiveTrueOrderByEndTimestampDesc(String refId, UnavailabilityRefType refType,
            UnavailabilityReason unavailabilityReason);
}
