/*
 * Spring Data JPA repository for route detour alerts. It finds active alerts for given journeys or
 * with a detour time at or after a given instant.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.RouteDetourAlert;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RouteDetourAlertRepository extends JpaRepository<RouteDetourAlert, Long> {

  /**
   * Returns the active alerts of all the listed journeys together in one list.
   */
  List<RouteDetourAlert> findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);

  /**
   * The lower bound is inclusive.
   */
  List<RouteDetourAlert> findByDetourTimestampGreaterThanEqualAndIsActiveIsTrue(DateTime
      detourTimestamp);


}
