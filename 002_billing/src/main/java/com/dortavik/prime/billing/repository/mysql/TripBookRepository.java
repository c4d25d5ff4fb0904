package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TripBookRepository extends JpaRepository<TripBook, Long> {

	/**
	 * Returns null when the id is missing or the row is inactive.
	 */
	TripBook findByIdAndIsActiveIsTrue(Long id);

	List<TripBook> findByIdInAndIsActiveIsTrue(List<Long> tripBookIds);

	List<TripBook> findByIdInAndTripBookStatusAndIsActiveIsTrue(List<Long> tripBookIds, TripBookStatus status);

	/**
	 * Matches trip books whose childOf is among the given ids, limited to one status.
	 */
	List<TripBook> findByChildOfInAndTripBookStatusAndIsActiveIsTrue(List<Long> tripBookIds, TripBookStatus status);

	List<TripBook> findByChildOfInAndIsActiveIsTrue(List<Long> proformaIds);

	TripBook findByJourneyIdAndIsActiveIsTrue(Long journeyId);

	TripBook findByPlanningIdAndIsActiveIsTrue(Long planningId);

	List<TripBook> findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);

	/**
	 * Matches any of the listed statuses, active rows only.
	 */
	List<TripBook> findByContractCodeAndTripBookStatusInAndIsActiveIsTrue(String contractCode,
					List<TripBookStatus> tripBookStatusList);

	List<TripBook> findByTripBookStatusAndIsActiveIsTrue(TripBookStatus nominated);
}
