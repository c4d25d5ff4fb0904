/*
 * Builds trip book reports off the request thread. Each public method selects trip book ids by the
 * given filters, adds the partner legs of merged forward/return trips, loads the active trip
 * books, and hands a DTO built by TripBookCommons to an export service together with a fresh
 * ExportJob. The lite and detail paths share the same selection helper and differ only in the DTO
 * builder and the export service they call. The public methods are @Async and return void, so
 * callers get no result, and exceptions are raised on the executor thread rather than returned to
 * the caller.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.prime.billing.dao.TripBookDao;
import com.dortavik.prime.billing.entity.mysql.MergedTripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.repository.mysql.MergedTripBookRepository;
import com.dortavik.prime.billing.repository.mysql.TripBookRepository;
import com.dortavik.prime.billing.service.AsyncTripBookService;
import com.dortavik.prime.billing.utils.TripBookCommons;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@EnableAsync
public class AsyncTripBookServiceImpl implements AsyncTripBookService {

  private static final Logger log = LoggerFactory.getLogger(AsyncTripBookServiceImpl.class);

  /**
   * Export service picked by bean name and used for the lite report; the detail report uses the
   * separately qualified bean below.
   */
  @Autowired
  @Qualifier("tripBookLiteExportService")
  private ExportService tripBookLiteExportService;

  @Autowired
  @Qualifier("tripBookDetailExportService")
  private TripBookDetailExportService tripBookDetailExportService;

  @Autowired
  private TripBookRepository tripBookRepository;

  @Autowired
  private MergedTripBookRepository mergedTripBookRepository;

  @Autowired
  private TripBookDao tripBookDao;

  /**
   * Runs on a Spring task executor when invoked through the bean proxy, so the caller returns at
   * once. The transaction opened here covers both the trip book query and the export call on that
   * worker thread.
   */
  @Async
  @Override
  @Transactional
  public void generateTripBookReportLite(List<String> clientCode, List<ServiceType> serviceTypes,
      List<String> originCities, List<String> destinationCities, List<Long> tripIds,
      List<Long> tripBookIds, TripType tripType, List<FreightType> freightTypes,
      List<TripBookStatus> statuses, Long fromDate, Long toDate, DateRangeBasis dateRangeBasis,
      String recipients,
      Map<String, String> vehicleMap) {
    List<TripBook> tripBooks = getTripBooksForReportGeneration(clientCode, serviceTypes,
        originCities,
        destinationCities, tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate,
        dateRangeBasis);

    // The job starts in CREATED state, records the recipients string as both creator and
    // recipients, and stamps the creation time in epoch milliseconds; the export service receives
    // it together with the prepared rows.
    ExportJob job = new ExportJob();
    job.setStatus(ExportStatus.CREATED);
    job.setCreatedBy(recipients);
    job.setRecipients(recipients);
    job.setCreatedTimestamp(System.currentTimeMillis());

    tripBookLiteExportService
        .executeExport(TripBookCommons.prepareReportLiteDTO(tripBooks, vehicleMap), job);
  }

  /**
   * Two-step lookup: the DAO returns ids matching the filters, merged-trip partners are appended,
   * and only then are the entities fetched, dropping any id whose trip book is inactive. Example:
   * the DAO returns [5] and an active merged row pairs 5 with 9, so the ids become [5, 9] and both
   * books load if active.
   */
  private List<TripBook> getTripBooksForReportGeneration(List<String> clientCodes,
      List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> constraintTripBookIds,
      TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis) {

    List<Long> tripBookIds = tripBookDao
        .getAllTripBookIdsByCriteria(clientCodes, serviceTypes, originCities, destinationCities,
            tripIds, constraintTripBookIds, tripType, freightTypes, statuses, fromDate, toDate,
            dateRangeBasis);
    tripBookIds = getTripBookIdsWithMergedTrips(tripBookIds);

    return tripBookRepository.findByIdInAndIsActiveIsTrue(tripBookIds);
  }

  /**
   * Same flow as the lite report, but the rows come from prepareReportDetailDto and go to the
   * detail export service.
   */
  @Async
  @Override
  @Transactional
  public void generateTripBookReportDetail(List<String> clientCodes,
      List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> constraintTripBookIds,
      TripType tripType, List<FreightType> freightTypes, List<TripBookStatus> statuses,
      Long fromDate, Long toDate, DateRangeBasis dateRangeBasis, String recipients,
      Map<String, String> vehicleMap) {
    List<TripBook> tripBooks = getTripBooksForReportGeneration(clientCodes, serviceTypes,
        originCities,
        destinationCities, tripIds, constraintTripBookIds, tripType, freightTypes, statuses,
        fromDate, toDate, dateRangeBasis);

    ExportJob job = new ExportJob();
    job.setStatus(ExportStatus.CREATED);
    job.setCreatedBy(recipients);
    job.setRecipients(recipients);
    job.setCreatedTimestamp(System.currentTimeMillis());

    tripBookDetailExportService
        .executeExport(TripBookCommons.prepareReportDetailDto(tripBooks, vehicleMap), job);
  }

  /**
   * Adds the other leg of each active merged pair that has a given id on either side, mutating and
   * returning the same list the caller passed in. The expansion is one level deep: a newly added
   * id is not looked up again for its own merges.
   */
  private List<Long> getTripBookIdsWithMergedTrips(List<Long> tripBookIds) {
    List<MergedTripBook> mergedTripBooks = mergedTripBookRepository
        .findByForwardTripBookIdInAndIsActiveIsTrueOrReturnTripBookIdInAndIsActiveIsTrue(
            tripBookIds, tripBookIds);

    // Add merged tripBooks if not present
    if (!CollectionUtils.isEmpty(mergedTripBooks)) {
      mergedTripBooks.forEach(mTB -> {
        // The contains checks keep each id once, so a pair whose legs are both already selected
        // adds nothing.
        if (!tripBookIds.contains(mTB.getForwardTripBookId())) {
          tripBookIds.add(mTB.getForwardTripBookId());
        }
        if (!tripBookIds.contains(mTB.getReturnTripBookId())) {
          tripBookIds.add(mTB.getReturnTripBookId());
        }
      });
    }
    return tripBookIds;
  }
}
