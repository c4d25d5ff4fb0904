package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSplitType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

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

	TripBook findByJourneyIdAndIsActiveIsTrue(String journeyId);

	TripBook findByPlanningIdAndIsActiveIsTrue(String planningId);

	List<TripBook> findByJourneyIdInAndIsActiveIsTrue(List<String> journeyIds);

	/**
	 * Matches any of the listed statuses, active rows only.
	 */
	List<TripBook> findByContractCodeAndTripBookStatusInAndIsActiveIsTrue(String contractCode,
					List<TripBookStatus> tripBookStatusList);

	List<TripBook> findByTripBookStatusAndIsActiveIsTrue(TripBookStatus nominated);

	/**
	 * Id and departure time of the active trip books of the contracts, in the statuses, that are
	 * not of the given split type.
	 */
	@Query("select t.id, t.departureTimestamp from TripBook t where t.isActive = true"
			+ " and t.contractCode in :codes and t.tripBookStatus in :statuses and t.tripSplitType <> :splitType")
	List<Object[]> findIdAndDepartureByContractCodeIn(@Param("codes") Collection<String> contractCodes,
			@Param("statuses") Collection<TripBookStatus> statuses, @Param("splitType") TripSplitType splitType);

	/**
	 * Same as findIdAndDepartureByContractCodeIn, by contract route code.
	 */
	@Query("select t.id, t.departureTimestamp from TripBook t where t.isActive = true"
			+ " and t.contractRouteCode in :codes and t.tripBookStatus in :statuses and t.tripSplitType <> :splitType")
	List<Object[]> findIdAndDepartureByContractRouteCodeIn(@Param("codes") Collection<String> routeCodes,
			@Param("statuses") Collection<TripBookStatus> statuses, @Param("splitType") TripSplitType splitType);

	/**
	 * Trip book id and missing diesel rates of the active trip books in the status whose fuel
	 * surcharge misses some rate.
	 */
	@Query("select f.tripBook.id, f.missingFuelPrices from FuelSurchargeDetail f where f.isActive = true"
			+ " and f.missingFuelPrices is not null and f.tripBook.isActive = true and f.tripBook.tripBookStatus = :status")
	List<Object[]> findIdAndMissingFuelPricesByStatus(@Param("status") TripBookStatus status);

	/**
	 * Active trip books of a client in the statuses; a null service type or address hash adds no
	 * condition, a hash matches the billing or the mailing hash.
	 */
	@Query("select t from TripBook t where t.isActive = true and t.tripClientCode = :clientCode"
			+ " and t.tripBookStatus in :statuses and (:serviceType is null or t.serviceType = :serviceType)"
			+ " and (:addressHash is null or t.clientAddressHash = :addressHash or t.clientMailingAddressHash = :addressHash)")
	List<TripBook> findByClientAndAddressHashAndServiceType(@Param("clientCode") String clientCode,
			@Param("addressHash") String addressHash, @Param("serviceType") ServiceType serviceType,
			@Param("statuses") Collection<TripBookStatus> statuses);

	@Query("select t.id from TripBook t where t.isActive = true and t.tripClientCode = :clientCode"
			+ " and t.tripBookStatus in :statuses and (:serviceType is null or t.serviceType = :serviceType)"
			+ " and (:addressHash is null or t.clientAddressHash = :addressHash or t.clientMailingAddressHash = :addressHash)")
	List<Long> findIdsByClientAndAddressHashAndServiceType(@Param("clientCode") String clientCode,
			@Param("addressHash") String addressHash, @Param("serviceType") ServiceType serviceType,
			@Param("statuses") Collection<TripBookStatus> statuses);
}
