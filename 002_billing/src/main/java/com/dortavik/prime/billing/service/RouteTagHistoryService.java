/*
 * Declares saving route tag history entries for a journey, tag source and contract route code, and
 * listing entries newest first.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.entity.mongo.RouteTagHistory;
import com.dortavik.prime.billing.enums.RouteTagSource;

import java.util.List;

public interface RouteTagHistoryService {

  RouteTagHistory save(String journeyId, RouteTagSource routeTagSource, String contractRouteCode);

  /**
   * Matches on all three values and orders results by creation time, most recent first.
   */
  List<RouteTagHistory>
      findByJourneyIdAndRouteTagSourceAndContractRouteCodeOrderByCreatedAtDesc(
          String journeyId, RouteTagSource routeTagSource, String contractRouteCode);

  /**
   * Same newest-first ordering, filtered only by journey id.
   */
  List<RouteTagHistory> findByJourneyIdOrderByCreatedAtDesc(String journeyId);
}
