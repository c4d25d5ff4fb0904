/*
 * Spring Data repository over CashTracking rows, nearly every lookup limited to active rows.
 * Trackings are found by their own ids, by linked trip-advance, trip-closure, pay-to-pilot or FAV
 * collection ids, and by source and destination vehicle-node-tracking ids with a status. FAV
 * collection ids live in a JSON column, so findByFavCollectionIds runs the native json_contains
 * query once per id and merges the results without duplicates.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.CashTracking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CashTrackingRepository extends JpaRepository<CashTracking, Long> {

  /**
   * Ids that are inactive or missing are left out, so the list can be shorter than the input.
   */
  List<CashTracking> findAllByIdInAndIsActiveIsTrue(List<Long> ids);

  /**
   * Written as JPQL because, in the derived form, the active check would bind only to the last OR
   * term; the parentheses apply it to all three. A row matching any one list counts.
   */
  @Query("select c from CashTracking c where (c.tripAdvanceId in ?1 or c.tripClosureId in ?2"
      + " or c.payToPilotId in ?3) and c.isActive = true")
  List<CashTracking> findAllByTripAdvanceIdInOrTripClosureIdInOrPayToPilotIdInAndIsActiveIsTrue(
      List<Long> tripAdvanceIds, List<Long> tripClosureIds, List<Long> payToPilotIds);

  /**
   * Expects at most one active tracking per trip closure; a second makes this throw, none gives
   * null.
   */
  CashTracking findByTripClosureIdAndIsActiveTrue(Long tripClosureId);

  /**
   * Active trackings whose fav_collection_ids (a JSON list of cashbook ids, e.g. "[11, 12]") holds
   * the given id.
   */
  @Query(value = "select * from cash_tracking where is_active = 1 and fav_collection_ids is not null"
      + " and json_contains(fav_collection_ids, :favCollectionId)", nativeQuery = true)
  List<CashTracking> findByFavCollectionId(@Param("favCollectionId") String favCollectionId);

  /**
   * Active trackings that hold any of the given FAV collection ids, each tracking once.
   */
  default List<CashTracking> findByFavCollectionIds(List<Long> favCollectionIds) {
    // A LinkedHashSet keeps first-seen order while listing a tracking matched by several ids once,
    // e.g. ids [11, 12] both hitting tracking 5 give [5].
    Set<CashTracking> trackings = new LinkedHashSet<>();
    for (Long favCollectionId : favCollectionIds) {
      // One native query per id, sending the id as its decimal string, e.g. 11 becomes "11", which
      // json_contains reads as a JSON number to find in the array. An empty id list runs no query
      // and returns an empty list.
      trackings.addAll(findByFavCollectionId(String.valueOf(favCollectionId)));
    }
    // Copied to a list so callers get the interface's List type in the merged order.
    return new ArrayList<>(trackings);
  }

  /**
   * Active trackings with this status that start at the given node tracking, wherever they end.
   */
  List<CashTracking> findAllBySourceVehicleNodeTrackingIdAndCashTrackingStatusAndIsActiveIsTrue(
      Long sourceVehicleNodeTrackingId, CashTrackingStatus cashTrackingStatus);

  /**
   * Ending here but starting at a different node tracking; in SQL the not-equal also drops rows
   * whose source is null.
   */
  List<CashTracking> findAllByDestinationVehicleNodeTrackingIdAndSourceVehicleNodeTrackingIdNotAndCashTrackingStatusAndIsActiveIsTrue(
      Long destinationVehicleNodeTrackingId, Long sourceVehicleNodeTrackingId,
      CashTrackingStatus cashTrackingStatus);

  /**
   * Both ends fixed: trackings from exactly this source to this destination.
   */
  List<CashTracking> findAllByDestinationVehicleNodeTrackingIdAndSourceVehicleNodeTrackingIdAndCashTrackingStatusAndIsActiveIsTrue(
      Long destinationVehicleNodeTrackingId, Long sourceVehicleNodeTrackingId,
      CashTrackingStatus cashTrackingStatus);

  /**
   * Mirror of the earlier not-equal query: starting here, ending elsewhere; rows with a null
   * destination do not match.
   */
  List<CashTracking> findAllBySourceVehicleNodeTrackingIdAndDestinationVehicleNodeTrackingIdNotAndCashTrackingStatusAndIsActiveIsTrue(
      Long sourceVehicleNodeTrackingId, Long destinationVehicleNodeTrackingId,
      CashTrackingStatus cashTrackingStatus);
}
