/*
 * Spring Data JPA repository for the links between pilots and cash trackings. Derived finders
 * filter active links by pilot, status, update time and cash tracking id. A JPQL query reaches
 * links through their cash tracking's source vehicle node tracking id. A default method wraps the
 * per-cash-tracking finder.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PilotCashTrackingRelation;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PilotCashTrackingRelationRepository extends
    JpaRepository<PilotCashTrackingRelation, Long> {

  List<PilotCashTrackingRelation> findAllByPilotIdInAndStatusAndIsActiveIsTrue(
      List<Long> pilotId, CashTrackingStatus status);

  /**
   * Returns one active link or null. If more than one row matches, Spring Data throws instead of
   * picking one.
   */
  PilotCashTrackingRelation findByPilotIdAndStatusAndIsActiveIsTrue(
      Long pilotId, CashTrackingStatus status);

  /**
   * The time bound is strict, so a link updated exactly at the given instant is left out. Results
   * are most recently updated first.
   */
  List<PilotCashTrackingRelation> findAllByPilotIdInAndStatusAndIsActiveIsTrueAndLastUpdatedTimestampGreaterThanOrderByLastUpdatedTimestampDesc(
      List<Long> pilotId, CashTrackingStatus status, DateTime lastUpdatedTimeStamp);

  List<PilotCashTrackingRelation> findAllByCashTrackingIdAndIsActiveIsTrue(Long cashTrackingId);

  List<PilotCashTrackingRelation> findAllByCashTrackingIdInAndIsActiveIsTrue(
      List<Long> cashTrackingId);

  /**
   * Joins each link to its CashTracking row on cashTrackingId. Both rows must be active, and the
   * cash tracking's source vehicle node tracking id must be in the list.
   */
  @Query("select pctr from PilotCashTrackingRelation pctr, CashTracking ct "
      + "where pctr.cashTrackingId = ct.id and "
      + "ct.sourceVehicleNodeTrackingId in ( :nodeTrackingIds ) and "
      + "ct.isActive = 1 and pctr.isActive = 1 and"
      + " pctr.status = :cashTrackingStatus "
  )
  List<PilotCashTrackingRelation> findOpenPilotCashRelationWithNodeTrackingIdList(
      @Param("nodeTrackingIds") List<Long> nodeTrackingId,
      @Param("cashTrackingStatus") CashTrackingStatus cashTrackingStatus);

  /**
   * Among the given cash trackings, returns the pilot's active link with the highest
   * cashTrackingId, or null if there is none.
   */
  PilotCashTrackingRelation findTopByPilotIdAndCashTrackingIdInAndIsActiveIsTrueOrderByCashTrackingIdDesc(
      Long pilotId, List<Long> cashTrackingIds);

  /**
   * The active relations of one cash tracking; an empty list when there are none.
   */
  default List<PilotCashTrackingRelation> findCashRelationsForCashTrackingId(Long cashTrackingId) {
    return findAllByCashTrackingIdAndIsActiveIsTrue(cashTrackingId);
  }
}
