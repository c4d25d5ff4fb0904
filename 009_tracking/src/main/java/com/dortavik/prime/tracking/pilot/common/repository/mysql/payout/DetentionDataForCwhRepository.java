/*
 * Reads detention records for warehouses: either a batch filtered by warehouse, status and
 * creation time, or a single record for one trip.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.DetentionDataForCwh;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DetentionDataForCwhRepository extends JpaRepository<DetentionDataForCwh, Long> {

  /**
   * Keeps only active rows created strictly after the given time whose cwhId and detentionStatus
   * each appear in their lists; statuses are compared as exact strings.
   */
  public List<DetentionDataForCwh> findByCwhIdInAndDetentionStatusInAndIsActiveIsTrueAndCreatedTimestampGreaterThan(List<Long> cwhIds,
                                                                                                                    List<String> detentionStatuses, DateTime createdTimestamp);
  /**
   * Returns null when nothing matches, and an arbitrary row when several do, since there is no
   * ordering.
   */
  public DetentionDataForCwh  findTop1ByCwhIdAndDetentionStatusAndPilotTripId(Long cwhId, String detentionStatus, Long tripId);

}
