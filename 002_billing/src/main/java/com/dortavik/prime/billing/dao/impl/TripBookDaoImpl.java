/*
 * Runs trip book queries through the JPA Criteria API, using the injected EntityManager. Each
 * public query builds a new criteria query on a TripBook root and gets its filter list from
 * getAllPredicates, either directly or through the childOf and invoice wrappers. It then picks a
 * projection: whole entities, ids, a count or a status summary grouped by status. getAllPredicates
 * reads the current UserContext, and a business context set there overrides any service types the
 * caller passed. The merged count runs three queries in sequence, feeding the ids found by the
 * first into the other two.
 */
package com.dortavik.prime.billing.dao.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.dao.TripBookDao;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook_;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TripBookDaoImpl implements TripBookDao {

  private static final Logger log = LoggerFactory.getLogger(TripBookDaoImpl.class);
  /**
   * Every method gets a new CriteriaBuilder and query from this manager, so no query state is
   * carried between calls.
   */
  @Autowired
  private EntityManager entityManager;

  @Override
  public Map<TripBookStatus, TripBookSummaryByStatusDto> getTripBookSummaryByCriteria(
      List<String> clientCode, List<ServiceType> serviceTypes,
      List<String> originCities, List<String> destinationCities, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis,
      PageRequest pageRequest) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TripBookSummaryByStatusDto> cq = cb.createQuery(TripBookSummaryByStatusDto.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    // Statuses are passed as null, so no status filter is applied and the grouping below sees
    // every status.
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes,
        originCities, destinationCities, tripIds, tripBookIds,
        tripType, freightTypes, null, fromDate, toDate, dateRangeBasis, true);
    // multiselect into a result class that is not a tuple makes JPA call a
    // TripBookSummaryByStatusDto constructor taking status, count and sum, in that order. Any
    // change to this select list needs a matching constructor.
    cq.multiselect(tripBookRoot.get("tripBookStatus"), cb.count(tripBookRoot),
        cb.sum(tripBookRoot.get("totalCharges")));
    cq.where(predicates.toArray(new Predicate[0]));
    // Grouping keeps each status to one result row, which the toMap below depends on, because
    // toMap throws IllegalStateException on a duplicate key. For example, matching rows with
    // statuses A, A and B give two entries: A with count 2 and B with count 1.
    cq.groupBy(tripBookRoot.get("tripBookStatus"));
    final TypedQuery typedQuery = entityManager.createQuery(cq);
    final List<TripBookSummaryByStatusDto> resultList = typedQuery.getResultList();
    return resultList.stream()
        .collect(Collectors.toMap(TripBookSummaryByStatusDto::getTripBookStatus, Function.identity()));
  }

  @Override
  public List<TripBook> getTripBookByCriteria(List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCity, List<String> destinationCity, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, PageRequest pageRequest) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TripBook> cq = cb.createQuery(TripBook.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes,
        originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true);
    cq.select(tripBookRoot).where(predicates.toArray(new Predicate[0]));
    TypedQuery typedQuery = entityManager.createQuery(cq);
    // The offset treats page numbers as 1-based. With size 20 and page 3, reading starts at row 40
    // and returns up to 20 rows. Page 0 gives a negative offset, which JPA rejects with
    // IllegalArgumentException.
    typedQuery.setFirstResult(pageRequest.getPageSize() * (pageRequest.getPageNumber() - 1));
    typedQuery.setMaxResults(pageRequest.getPageSize());
    return typedQuery.getResultList();
  }

  @Override
  public Long getMergedTripBookCount(List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCity, List<String> destinationCity, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis) {
    // The first stage collects the ids of active trip books that match the criteria. Only these
    // ids feed the child lookups.
    List<Long> tripBookIdList = getTripBookIdsByCriteria(clientCode, serviceTypes, originCity, destinationCity,
        tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis);
    // Returning early skips both child lookups, which would otherwise run with an empty IN list.
    if(CollectionUtils.isEmpty(tripBookIdList)) {
      return 0L;
    }
    return getMergedTripBookCountCorrespondingIds(tripBookIdList);
  }

  private List<Long> getTripBookIdsByCriteria(
      List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCity, List<String> destinationCity, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes,
        originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true);
    cq.select(tripBookRoot.get("id")).where(predicates.toArray(new Predicate[0]));
    TypedQuery typedQuery = entityManager.createQuery(cq);
    return typedQuery.getResultList();
  }

  // Counts the distinct trip books that are children of the given ids or are themselves children among them
  private Long getMergedTripBookCountCorrespondingIds(List<Long> tripBookIds) {
    // Both lookups reuse the same CriteriaQuery and predicate list. They apply no active or
    // criteria filter of their own, so only the given ids narrow them.
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = new ArrayList<>();
    // The first lookup finds books whose parent link points at any of the given ids.
    predicates.add(tripBookRoot.get(TripBook_.childOf).in(tripBookIds));
    cq.select(tripBookRoot.get("id")).where(predicates.toArray(new Predicate[0]));
    TypedQuery typedQuery = entityManager.createQuery(cq);
    final List<Long> childrenOfGivenIds = typedQuery.getResultList();
    // Clearing the list is required. Without it, the second where clause would also AND in the
    // childOf IN condition.
    predicates.clear();
    predicates.add(cb.isNotNull(tripBookRoot.get(TripBook_.childOf)));
    // The second lookup finds those given ids that themselves have a parent.
    predicates.add(tripBookRoot.get(TripBook_.id).in(tripBookIds));
    cq.select(tripBookRoot.get("id")).where(predicates.toArray(new Predicate[0]));
    typedQuery = entityManager.createQuery(cq);
    final List<Long> childrenAmongGivenIds = typedQuery.getResultList();
    // The set removes ids returned by both lookups. For example, take given ids 1 and 2, where
    // books 5 and 6 have childOf 1 and book 2 has childOf 9. The first lookup yields 5 and 6, the
    // second yields 2, and the count is 3.
    Set<Long> tripBookSet = new HashSet<>();
    for (Long id : childrenOfGivenIds) {
      tripBookSet.add(id);
    }
    for (Long id : childrenAmongGivenIds) {
      tripBookSet.add(id);
    }

    return (long) tripBookSet.size();
  }

  @Override
  public Long getTripBookCountByCriteria(List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCity, List<String> destinationCity, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes,
        originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true);
    // A count query always returns exactly one row, so getSingleResult gives 0 rather than failing
    // when nothing matches.
    cq.select(cb.count(tripBookRoot)).where(predicates.toArray(new Predicate[0]));
    return entityManager.createQuery(cq).getSingleResult();
  }

  @Override
  public Long getTripBookCountByCriteriaWithChildOfFilter(List<String> clientCode,
      List<ServiceType> serviceTypes, List<String> originCity,
      List<String> destinationCity, List<Long> tripIds, List<Long> tripBookIds,
      TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis, Boolean childOfIsNull) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    // childOfIsNull is unboxed here, so a null value throws NullPointerException before any query
    // runs.
    final List<Predicate> predicates = getAllPredicatesWithChildOfFilter(cb, tripBookRoot, clientCode, serviceTypes,
        originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true, childOfIsNull);
    cq.select(cb.count(tripBookRoot)).where(predicates.toArray(new Predicate[0]));
    return entityManager.createQuery(cq).getSingleResult();
  }

  @Override
  public List<TripBook> getAllTripBookByCriteria(List<String> clientCode,
      List<ServiceType> serviceTypes, List<String> originCity,
      List<String> destinationCity, List<Long> tripIds, List<Long> tripBookIds,
      TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TripBook> cq = cb.createQuery(TripBook.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates =
        getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes, originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true);
    cq.select(tripBookRoot).where(predicates.toArray(new Predicate[0]));
    return entityManager.createQuery(cq).getResultList();
  }

  @Override
  public List<Long> getAllTripBookIdsByCriteria(List<String> clientCode, List<ServiceType> serviceTypes,
      List<String> originCity, List<String> destinationCity, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes, originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true);
    // This selects the id through the metamodel. It builds the same query as the private id helper
    // used by the merged count.
    cq.select(tripBookRoot.get(TripBook_.id)).where(predicates.toArray(new Predicate[0]));
    return entityManager.createQuery(cq).getResultList();
  }

  @Override
  public List<TripBook> getTripBookByCriteriaWithChildOfFilter(List<String> clientCode,
      List<ServiceType> serviceTypes, List<String> originCity,
      List<String> destinationCity, List<Long> tripIds, List<Long> tripBookIds,
      TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis,
      PageRequest pageRequest, Boolean childOfIsNull) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TripBook> cq = cb.createQuery(TripBook.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = getAllPredicatesWithChildOfFilter(cb, tripBookRoot, clientCode, serviceTypes, originCity, destinationCity, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, true, childOfIsNull);
    cq.select(tripBookRoot).where(predicates.toArray(new Predicate[0]));
    TypedQuery typedQuery = entityManager.createQuery(cq);
    // Paging works as in the unfiltered page query: 1-based, with offset pageSize times (page
    // minus 1).
    typedQuery.setFirstResult(pageRequest.getPageSize() * (pageRequest.getPageNumber() - 1));
    typedQuery.setMaxResults(pageRequest.getPageSize());
    return typedQuery.getResultList();
  }

  @Override
  public List<Predicate> getAllPredicatesWithChildOfFilter(CriteriaBuilder cb,
      Root<TripBook> tripBookRoot,
      List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> tripBookIds, TripType tripType,
      List<FreightType> freightTypes, List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, boolean isActive, boolean childOfIsNull) {
    // The shared filters come first, and exactly one childOf condition is appended after them.
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes, originCities, destinationCities,
        tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, isActive);
    if (childOfIsNull) {
      // This keeps top-level books, the ones with no parent link.
      predicates.add(cb.isNull(tripBookRoot.get(TripBook_.childOf)));
    }
    else {
      // This keeps only books that point to a parent.
      predicates.add(cb.isNotNull(tripBookRoot.get(TripBook_.childOf)));
    }
    return predicates;
  }

  private List<Predicate> getAllPredicates(CriteriaBuilder cb,
      Root<TripBook> tripBookRoot, List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCities, List<String> destinationCities, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, boolean isActive) {
    // When a business context is set, its toString must equal a ServiceType constant name, or
    // valueOf throws IllegalArgumentException. The caller's serviceTypes are then replaced by that
    // single type.
    if ( UserContext.current().getBusinessContext() != null) {
      serviceTypes = Collections.singletonList(ServiceType.valueOf(UserContext.current().getBusinessContext().toString()));
    }

    final List<Predicate> predicates = new ArrayList<>();
    // Each list filter is added only when its list is non-empty. A null or empty list means no
    // restriction, not "match nothing".
    if (!CollectionUtils.isEmpty(clientCode)) {
      predicates.add(tripBookRoot.get(TripBook_.tripClientCode).in(clientCode));
    }
    if (!CollectionUtils.isEmpty(serviceTypes)) {
      predicates.add(tripBookRoot.get(TripBook_.serviceType).in(serviceTypes));
    }
    if (!CollectionUtils.isEmpty(originCities)) {
      predicates.add(tripBookRoot.get(TripBook_.originCity).in(originCities));
    }
    if (!CollectionUtils.isEmpty(destinationCities)) {
      predicates.add(tripBookRoot.get(TripBook_.destinationCity).in(destinationCities));
    }
    if (!CollectionUtils.isEmpty(tripIds)) {
      // journeyId is compared as text, so the numeric trip ids are converted first; for example,
      // 1234 becomes "1234".
      predicates.add(tripBookRoot.get(TripBook_.journeyId)
          .in(tripIds.stream().map(String::valueOf).collect(Collectors.toList())));
    }
    if (!CollectionUtils.isEmpty(tripBookIds)) {
      predicates.add(tripBookRoot.get(TripBook_.id).in(tripBookIds));
    }
    if (null != tripType) {
      // The trip type is matched against the routeType attribute.
      predicates.add(cb.equal(tripBookRoot.get(TripBook_.routeType), tripType));
    }
    if (!CollectionUtils.isEmpty(freightTypes)) {
      predicates.add(tripBookRoot.get(TripBook_.freightType).in(freightTypes));
    }
    if (!CollectionUtils.isEmpty(statuses)) {
      predicates.add(tripBookRoot.get(TripBook_.tripBookStatus).in(statuses));
    }
    // Both bounds are inclusive and are read as epoch milliseconds. TRIP_CLOSED filters on arrival
    // time and TRIP_START on departure time. Any other basis, including null, adds no time
    // condition, and fromDate and toDate are then not read.
    if (DateRangeBasis.TRIP_CLOSED.equals(dateRangeBasis)) {
      predicates.add(cb.greaterThanOrEqualTo(tripBookRoot.get(TripBook_.arrivalTimestamp), new DateTime(fromDate)));
      predicates.add(cb.lessThanOrEqualTo(tripBookRoot.get(TripBook_.arrivalTimestamp), new DateTime(toDate)));
    } else if (DateRangeBasis.TRIP_START.equals(dateRangeBasis)) {
      predicates.add(cb.greaterThanOrEqualTo(tripBookRoot.get(TripBook_.departureTimestamp), new DateTime(fromDate)));
      predicates.add(cb.lessThanOrEqualTo(tripBookRoot.get(TripBook_.departureTimestamp), new DateTime(toDate)));
    }
    // Every list built here ends with the isActive equals true condition, so all callers only see
    // active rows.
    predicates.add(cb.equal(tripBookRoot.get(TripBook_.isActive), true));
    return predicates;
  }

  private List<Predicate> getAllPredicatesForInvoice(CriteriaBuilder cb,
      Root<TripBook> tripBookRoot, List<String> clientCode, List<ServiceType> serviceTypes,
      List<String> originCities, List<String> destinationCities, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, List<String> vehicleTypes, List<String> contractRouteCode) {
    // Freight types are passed as null, so the shared builder skips them and the freight condition
    // is appended below instead. The conditions are all ANDed, so the result is the same as
    // passing them through. The business-context override of service types still applies.
    final List<Predicate> predicates = getAllPredicates(cb, tripBookRoot, clientCode, serviceTypes,
        originCities, destinationCities, tripIds, tripBookIds,
        tripType, null, statuses, fromDate, toDate, dateRangeBasis, true);
    // The vehicle type and contract route code filters each apply only when their list is
    // non-empty, like the shared filters.
    if (!CollectionUtils.isEmpty(vehicleTypes)) {
      predicates.add(tripBookRoot.get(TripBook_.vehicleType).in(vehicleTypes));
    }
    if (!CollectionUtils.isEmpty(contractRouteCode)) {
      predicates.add(tripBookRoot.get(TripBook_.contractRouteCode).in(contractRouteCode));
    }
    if (!CollectionUtils.isEmpty(freightTypes)) {
      predicates.add(tripBookRoot.get(TripBook_.freightType).in(freightTypes));
    }
    return predicates;
  }

  @Override
  public List<TripBook> getTripBooksForInvoicing(List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCities, List<String> destinationCities, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate,
      DateRangeBasis dateRangeBasis, List<String> vehicleTypes, List<String> contractRouteCode,
      PageRequest pageRequest) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TripBook> cq = cb.createQuery(TripBook.class);
    Root<TripBook> tripBookRoot = cq.from(TripBook.class);
    final List<Predicate> predicates = getAllPredicatesForInvoice(cb, tripBookRoot, clientCode, serviceTypes,
        originCities, destinationCities, tripIds, tripBookIds,
        tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, vehicleTypes,
        contractRouteCode);
    // Every call logs each predicate's toString at info level. The text depends on the JPA
    // provider.
    log.info("PREDICATES: ");
    predicates.forEach(p -> log.info("{}", p.toString()));
    // No offset or limit is set on this query, so every matching trip book is returned in one
    // list.
    cq.select(tripBookRoot).where(predicates.toArray(new Predicate[0]));
    TypedQuery typedQuery = entityManager.createQuery(cq);
    return typedQuery.getResultList();
  }
}
