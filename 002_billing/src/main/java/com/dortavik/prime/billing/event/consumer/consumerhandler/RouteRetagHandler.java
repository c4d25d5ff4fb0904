/*
 * Consumes route-change messages for a journey, retags the trip's route, and records progress in a
 * retag log. At startup the handler registers itself with the base consumer under one topic key. A
 * message is dropped when the journey already has a newer route tag history entry. Otherwise a log
 * entry is saved as created, the retag service runs, and the same entry is saved again as success.
 * Any exception saves the entry as failed and is rethrown as a finance exception.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.dtos.autotag.RouteChangeDTO;
import com.dortavik.finance.entity.mongo.ComponentRetagLog;
import com.dortavik.finance.enums.Component;
import com.dortavik.finance.enums.ComponentRetagStatus;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.repository.mongo.ComponentRetagLogRepository;
import com.dortavik.prime.billing.entity.mongo.RouteTagHistory;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.RouteTagHistoryService;
import com.dortavik.prime.billing.service.TripBookRouteRetagService;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouteRetagHandler implements ConsumerHandler {

	private static final Logger log = LoggerFactory.getLogger(RouteRetagHandler.class);

	@Autowired private BaseConsumer baseConsumer;

	@Autowired private TripBookRouteRetagService tripBookRouteRetagService;

	@Autowired private ComponentRetagLogRepository componentRetagLogRepository;

	@Autowired private RouteTagHistoryService routeTagHistoryService;

	@PostConstruct
	private void init() {

		// Registration runs once after injection, so messages carrying this key are routed to
		// handle.
		baseConsumer.register(this, "PRIME_ROUTE_RETAG");
	}

	@Override
	@Transactional
	public void handle(String payload, Long messageTimestamp) {
		log.info("Handling Route retag payload... - {}", payload);

		ObjectMapper om =
				new ObjectMapper();

		// Fields in the payload that the DTO lacks are ignored instead of failing the parse.
		om.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);

		ComponentRetagLog componentRetagLog = new ComponentRetagLog();

		try {
			RouteChangeDTO routeChangeDTO = om.readValue(payload, RouteChangeDTO.class);

			List<RouteTagHistory> routeTagHistories =
					routeTagHistoryService.findByJourneyIdOrderByCreatedAtDesc(
							routeChangeDTO.getJourneyId());

			if (!CollectionUtils.isEmpty(routeTagHistories)) {

				// Discard messages older than the latest recorded route tag
				RouteTagHistory latestRouteTagHistory = routeTagHistories.get(0);
				// Histories come newest first, so index 0 is the latest. Only a strictly newer
				// entry causes a discard: with createdAt 1000, a message stamped 999 is dropped
				// while one stamped 1000 proceeds.
				if (latestRouteTagHistory.getCreatedAt() > messageTimestamp) {

					log.info(
							"Message timestamp = {} is smaller than latest route tag history time {} so discarding this change {}",
							messageTimestamp,
							latestRouteTagHistory.getCreatedAt(),
							routeChangeDTO.toString());

					// Returning here writes no retag log entry.
					return;
				}
			}

			componentRetagLog.setComponentId(routeChangeDTO.getJourneyId());
			componentRetagLog.setComponent(Component.TRIP);
			componentRetagLog.setStatus(ComponentRetagStatus.CREATED);
			componentRetagLog.setCreatedAt(DateTime.now().getMillis());
			componentRetagLog.setAttributeBefore(routeChangeDTO.getOldRouteCode());
			// The new route recorded is the one-way route code taken from the contract route
			// details.
			componentRetagLog.setAttributeAfter(
					routeChangeDTO
							.getPrimeContractRouteFullDetailDTO()
							.getPrimeContractRouteTripTypeDTO()
							.getPrimeContractRouteDTOOneWay()
							.getCode());
			// Saving before retagging means a created entry already exists if the retag then
			// fails.
			componentRetagLogRepository.save(componentRetagLog);

			TripBook tripBook = tripBookRouteRetagService.retagRoute(routeChangeDTO);

			log.info(
					"Retagging done or will be done in replay for tripBookId: {}, journeyId: {}",
					tripBook.getId(),
					tripBook.getJourneyId());

		} catch (Exception e) {
			// If parsing fails, the failure entry is saved without its component, before and after
			// values.
			log.error("Error occurred - {}", ExceptionUtils.getFullStackTrace(e));

			componentRetagLog.setFinishedAt(DateTime.now().getMillis());
			componentRetagLog.setStatus(ComponentRetagStatus.FAILED);
			componentRetagLog.setRemarks(e.getMessage());
			componentRetagLogRepository.save(componentRetagLog);

			// The failed entry is saved first, and the caller still receives the error.
			throw new FinanceException(
					"Exception in handling route retag event. Error - " + e.getMessage());
		}

		// The entry saved as created is updated in place, ending with success and a finish time.
		componentRetagLog.setFinishedAt(DateTime.now().getMillis());
		componentRetagLog.setStatus(ComponentRetagStatus.SUCCESS);

		componentRetagLogRepository.save(componentRetagLog);

		log.info("Successfully handled route retag event - {}", payload);
	}
}
