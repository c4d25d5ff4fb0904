/*
 * Mongo repository of RouteTagHistory documents whose derived queries return a journey's tag
 * history newest first, either all of it or only the entries of one tag source and one contract
 * route code.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.RouteTagHistory;
import com.dortavik.prime.billing.enums.RouteTagSource;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface RouteTagHistoryRepository extends MongoRepository<RouteTagHistory, String> {

	/**
	 * Newest first.
	 */
	List<RouteTagHistory> findByJourneyIdAndRouteTagSourceAndContractRouteCodeOrderByCreatedAtDesc(
			String journeyId, RouteTagSource routeTagSource, String contractRouteCode);

	List<RouteTagHistory> findByJourneyIdOrderByCreatedAtDesc(String journeyId);

}
