/*
 * Appends and reads route tag history records. Each record ties a journey id, a tag source and a
 * contract route code to its creator and creation time. save fills in the creator and timestamp
 * itself. The two finders pass straight to the repository and return records newest first.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.entity.mongo.RouteTagHistory;
import com.dortavik.prime.billing.enums.RouteTagSource;
import com.dortavik.prime.billing.repository.mongo.RouteTagHistoryRepository;
import com.dortavik.prime.billing.service.RouteTagHistoryService;
import com.dortavik.prime.billing.utils.Constants;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouteTagHistoryServiceImpl implements RouteTagHistoryService {
  private static final Logger log = LoggerFactory.getLogger(RouteTagHistoryServiceImpl.class);

  /**
   * Recorded as the creator when there is no current context or the context has no email.
   */
  private static final String AUTOMATED_USER = "AUTOMATED_USER";
  @Autowired
  private RouteTagHistoryRepository routeTagHistoryRepository;

  @Override
  public RouteTagHistory save(String journeyId, RouteTagSource routeTagSource, String contractRouteCode) {
    String createdBy = UserContext.current() != null && UserContext.current().getEmail() != null ?
        UserContext.current().getEmail() : AUTOMATED_USER;
    RouteTagHistory routeTagHistory = RouteTagHistory.builder()
        .journeyId(journeyId)
        .routeTagSource(routeTagSource)
        .contractRouteCode(contractRouteCode)
        .createdAt(DateTime.now().withZone(Constants.IST_ZONE).getMillis())
        .createdBy(createdBy)
        .build();
    // Each call stores a new record built without an id; existing history is not checked or
    // updated.
    return  routeTagHistoryRepository.save(routeTagHistory);
  }

  @Override
  public List<RouteTagHistory> findByJourneyIdAndRouteTagSourceAndContractRouteCodeOrderByCreatedAtDesc(
      String journeyId, RouteTagSource routeTagSource, String contractRouteCode) {
    // Returns records matching all three values, newest first.
    return routeTagHistoryRepository.findByJourneyIdAndRouteTagSourceAndContractRouteCodeOrderByCreatedAtDesc(
        journeyId, routeTagSource, contractRouteCode);
  }

  @Override
  public List<RouteTagHistory> findByJourneyIdOrderByCreatedAtDesc(String journeyId) {
    return routeTagHistoryRepository.findByJourneyIdOrderByCreatedAtDesc(journeyId);
  }
}
