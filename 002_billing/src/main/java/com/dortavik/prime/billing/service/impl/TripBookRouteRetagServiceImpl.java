/*
 * Re-tags the trip book of a journey with the contract route code from an incoming route change,
 * then saves it through the trip book service with the AUTO_RETAG source. Nothing changes when the
 * codes already match, when the trip is BILLED, when it is a split child, or when billing is in
 * progress on it or, for a split parent, on any of its children. A private helper turns the
 * difference between two detail snapshots of a billed trip into a change log and publishes a note
 * payload for it to invoicing.
 */
package com.dortavik.prime.billing.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.autotag.RouteChangeDTO;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.dto.CreateNotePayload;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.RouteTagSource;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.event.producer.InvoiceUpdatesPublisher;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.ChangeLogService;
import com.dortavik.prime.billing.service.TripBookRouteRetagService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.split.SplitRelationService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TripBookRouteRetagServiceImpl implements TripBookRouteRetagService {

	private final static Logger log = LoggerFactory.getLogger(TripBookRouteRetagServiceImpl.class);

	@Autowired
	TripBookService tripBookService;

	@Autowired
	private InvoiceUpdatesPublisher invoiceUpdatesPublisher;

	@Autowired
	ChangeLogService changeLogService;

	@Autowired
	private SplitRelationService splitRelationService;

	@Autowired
	private TripBookSplitService tripBookSplitService;

	/**
	 * Takes a distributed lock in the TRIP_BOOK namespace, keyed on the argument's tripBookId, so
	 * calls with the same key run one at a time.
	 */
	@Locks(@Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0].tripBookId}"))
	@Override
	public TripBook retagRoute(RouteChangeDTO routeChangeDTO) {
		TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(routeChangeDTO.getJourneyId());
		// Acts only when the codes differ and the trip is not BILLED; a trip on code "A" receiving
		// "A" comes back untouched. A null route code on the trip makes this call throw.
		if (!tripBook.getContractRouteCode()
					 .equals(routeChangeDTO.getPrimeContractRouteFullDetailDTO()
										   .getPrimeContractRouteTripTypeDTO()
										   .getContractCode())
				&& !TripBookStatus.BILLED.equals(tripBook.getTripBookStatus())) {
			// Child trips are never re-tagged on their own route change.
			if (TripSplitType.CHILD.equals(tripBook.getTripSplitType())) {
				log.info("Skipping re-tag for child trip {}", tripBook.getJourneyId());
			} else if (TripSplitType.PARENT.equals(tripBook.getTripSplitType())) {
				// One child in BILLING_IN_PROGRESS or BILLED is enough to leave the parent
				// unchanged; the children themselves are never updated here.
				List<Long> childTripBookIds = splitRelationService.getChildrenIds(tripBook.getId());
				List<TripBook> childrenTrips = tripBookService.getTripBookEntriesById(childTripBookIds);
				for (TripBook child : childrenTrips) {
					if (TripBookStatus.BILLING_IN_PROGRESS.equals(child.getTripBookStatus())
							|| TripBookStatus.BILLED.equals(child.getTripBookStatus())) {
						log.warn("Re-tag event for parent trip {} with child {} with billing in progress/billed. " +
										"Skipped.", tripBook.getId(), child.getId());
						return tripBook;
					}
				}
				tripBookService
						.updateContractRouteCode(tripBook, routeChangeDTO.getPrimeContractRouteFullDetailDTO(),
								false, RouteTagSource.AUTO_RETAG);
				tripBookService.preProcessAndSave(tripBook);
				log.info("Re-tag event called for Split trip case {}. Skipping.", tripBook.getJourneyId());
			} else {
				// BILLED was already excluded above, so only the in-progress state needs a check
				// for a trip that is not split.
				if (TripBookStatus.BILLING_IN_PROGRESS.equals(tripBook.getTripBookStatus())){
					log.warn("Re-tag event for trip {} with billing in progress. Skipped.", tripBook.getId());
					return tripBook;
				}
				tripBookService
						.updateContractRouteCode(tripBook, routeChangeDTO.getPrimeContractRouteFullDetailDTO(),
								false, RouteTagSource.AUTO_RETAG);
				tripBookService.preProcessAndSave(tripBook);
			}
		}
		// The same entity is returned on every path, whether it was changed or not.
		return tripBook;
	}

	private void processChangeLogForTripBook(TripBookDetailDto oldTripBookDetailDto,
											 TripBookDetailDto newTripBookDetailDto) {
		// Only a new snapshot in BILLED state leads to a change log and a note.
		if(TripBookStatus.BILLED.equals(newTripBookDetailDto.getStaticTripDetails().getTripBookStatus())) {
			ChangeLogDTO logs = changeLogService.createLogs(oldTripBookDetailDto, newTripBookDetailDto);
			// A null result from createLogs means there is nothing to publish.
			if (logs != null) {
				try {
					// The payload carries the log's total change as balance, the journey id as
					// component id, and exactly one change log id.
					invoiceUpdatesPublisher.publish(CreateNotePayload.builder()
							.balance(logs.getTotalChange())
							.componentId(logs.getJourneyId())
							.changeLogIds(Lists.newArrayList(logs.getId()))
							.serviceType(ServiceType.PRIME.name()).build());
				} catch (Exception e) {
					// The failure is logged with its full stack trace and rethrown without the
					// original exception as its cause.
					log.error("Unable to publish client change event to invoicing for tripBookId {}, error: {}",
							logs.getJourneyId(),
							ExceptionUtils.getFullStackTrace(e));
					throw new PrimeBillingException("Exception while publishing event to Invoicing");
				}
			}
		}
	}
}
