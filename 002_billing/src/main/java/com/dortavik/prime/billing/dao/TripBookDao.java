/*
 * Declares the query contract for trip book records, all filtered by one shared set of optional
 * criteria: client codes, service types, origin and destination cities, trip and trip book ids,
 * trip type, freight types, statuses and a time window. The variants return paged entities, full
 * lists, ids, counts or a per-status summary. Some also filter on whether a book has a parent
 * through its childOf link. A null or empty criteria list places no restriction.
 */
package com.dortavik.prime.billing.dao;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.PageRequest;

public interface TripBookDao {

  /**
   * Returns one summary per trip book status, holding a count and summed total charges. It takes
   * no status filter, so every status found among the matching rows becomes a key.
   */
  Map<TripBookStatus, TripBookSummaryByStatusDto> getTripBookSummaryByCriteria(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis, PageRequest pageRequest);

  /**
   * Returns one page of matching trip books. The page number is treated as 1-based, so it must be
   * at least 1.
   */
  List<TripBook> getTripBookByCriteria(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCity, List<String> destinationCity,
      List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, PageRequest pageRequest);

  /**
   * Applies the same filter as the paged variant but returns every match with no limit.
   */
  List<TripBook> getAllTripBookByCriteria(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCity,
      List<String> destinationCity, List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate, DateRangeBasis dateRangeBasis);

  /**
   * Returns only the ids of all matching trip books.
   */
  List<Long> getAllTripBookIdsByCriteria(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCity,
      List<String> destinationCity, List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate, DateRangeBasis dateRangeBasis);

  /**
   * Counts the matches in the database instead of loading them.
   */
  Long getTripBookCountByCriteria(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCity, List<String> destinationCity,
      List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis);

  /**
   * Builds the shared filter list and then adds one condition: childOf is null when childOfIsNull
   * is true, or not null when it is false. Callers must use the returned predicates in a query on
   * the same root they passed in.
   */
  List<Predicate> getAllPredicatesWithChildOfFilter(CriteriaBuilder cb, Root<TripBook> tripBookRoot, List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis, boolean isActive, boolean childOfIsNull);

  /**
   * Counts matches restricted by the childOf condition. childOfIsNull must be non-null, because
   * the implementation unboxes it to a boolean.
   */
  Long getTripBookCountByCriteriaWithChildOfFilter(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities, List<String> destinationCities,
      List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate,
      Long toDate, DateRangeBasis dateRangeBasis, Boolean childOfIsNull);

  /**
   * Returns one 1-based page of matches restricted by the childOf condition. childOfIsNull must be
   * non-null.
   */
  List<TripBook> getTripBookByCriteriaWithChildOfFilter(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities, List<String> destinationCities,
      List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, PageRequest pageRequest, Boolean childOfIsNull);

  /**
   * Finds the matching ids first. It then counts the distinct books that either point to one of
   * those ids through childOf or are among them and have a parent. It returns 0 when nothing
   * matches.
   */
  Long getMergedTripBookCount(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> tripBookIds, TripType tripType,
      List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate, Long toDate, DateRangeBasis dateRangeBasis);

  /**
   * Adds vehicle type and contract route code filters to the shared criteria and returns the
   * matching trip books.
   */
  List<TripBook> getTripBooksForInvoicing(List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities, List<String> destinationCities,
      List<Long> tripIds, List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate,
      Long toDate, DateRangeBasis dateRangeBasis, List<String> vehicleTypes, List<String> contractRouteCode, PageRequest pageRequest);
}
