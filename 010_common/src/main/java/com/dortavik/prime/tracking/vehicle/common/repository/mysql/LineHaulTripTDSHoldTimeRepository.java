/*
 * Reads active hold-time rows for line-haul trips, either by journey or by a node and a time
 * window, plus a native query that returns accessory rule ids for a client route. Spring Data JPA
 * derives each finder's query from its method name, so the parameters bind in the order the
 * properties appear in that name.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTdsHoldTime;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface LineHaulTripTDSHoldTimeRepository
    extends JpaRepository<LineHaulTripTdsHoldTime, Long> {

  /**
   * The journey type narrows the match, so the same journey id under another type returns no rows.
   */
  List<LineHaulTripTdsHoldTime> findByJourneyIdAndJourneyTypeAndIsActiveTrue (Long journeyId,
      JourneyType journeyType);

  List<LineHaulTripTdsHoldTime> findByJourneyIdInAndIsActiveTrue (List<Long> journeyId);

  /**
   * Between is inclusive at both ends, so an eta equal to startDate or endDate matches.
   */
  List<LineHaulTripTdsHoldTime> findByNodeIdAndNodeTypeAndEtaBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, DateTime startDate, DateTime endDate);

  List<LineHaulTripTdsHoldTime> findByNodeIdAndNodeTypeAndEtdBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, DateTime startDate, DateTime endDate);

  /**
   * startDate binds to eta and endDate to etd, so this returns rows whose stay spans the whole
   * window: arriving before it starts and leaving after it ends.
   */
  List<LineHaulTripTdsHoldTime> findByNodeIdAndNodeTypeAndEtaIsBeforeAndEtdIsAfterAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, DateTime startDate, DateTime endDate);


  /**
   * Returns the distinct accessory rule ids that have active trip criteria for the given client
   * route, limited to active OR-type rules (excluding blacklist rules) that are linked to an
   * active route.
   */
  @Query(nativeQuery = true, value =
      "SELECT DISTINCT (accessory_rule_id) " +
      "FROM accessory_rule_trip_criteria WHERE accessory_rule_id IN (" +
      "   SELECT ar.id" +
      "   FROM accessory_rule AS ar " +
      "     LEFT JOIN Route AS r ON r.accessory_rule_id = ar.id" +
      "   WHERE r.is_active AND r.accessory_rule_id IS NOT NULL AND " +
      "         ar.is_active AND ar.is_or AND " +
      "         description NOT LIKE '%Blacklist%' " +
      ") AND is_active AND client_route_id = ?1")
  List<BigInteger> getLaneIdListForClientRouteId(Long clientRouteId);
}
