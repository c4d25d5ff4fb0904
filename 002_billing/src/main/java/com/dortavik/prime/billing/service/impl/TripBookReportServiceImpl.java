/*
 * Accepts requests for lite and detailed trip-book reports. Each method first checks that the
 * filters match at least one trip book. It then hands the same filters, the requesting user's name
 * and a vehicle map to AsyncTripBookService, which builds the report. No report content is
 * produced here.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.AsyncTripBookService;
import com.dortavik.prime.billing.service.TripBookReportService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TripBookReportServiceImpl implements TripBookReportService {

  @Autowired
  AsyncTripBookService asyncTripBookService;

  @Autowired
  private TripBookService tripBookService;

  /**
   * Counting with the same criteria first lets an empty result fail right away with BAD_REQUEST
   * "No Records Found", instead of starting a report that has no rows.
   */
  @Override
  @Transactional
  public void requestTripBookReportLite(
    List<String> clientCode,
    List<ServiceType> serviceTypes,
    List<String> originCities,
    List<String> destinationCities,
    List<Long> tripIds,
    List<Long> tripBookIds,
    TripType tripType,
    List<FreightType> freightTypes,
    List<TripBookStatus> statuses,
    Long fromDate,
    Long toDate,
    DateRangeBasis dateRangeBasis) {
    Long count = tripBookService.getTripBookCountByCriteria(
      clientCode, serviceTypes, originCities, destinationCities, tripIds, tripBookIds, tripType,
      freightTypes, statuses, fromDate, toDate, dateRangeBasis);
    if(count == 0) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),"No Records Found");
    }

    // The current user's username is read here and passed on as recipients, so the report
    // generator receives it as an argument.
    String recipients = UserContext.current().getUsername();

    // The vehicle map from TripBookService is fetched once per request and passed along with the
    // filters.
    Map<String, String> vehicleMap = tripBookService.getVehicleMap();

    asyncTripBookService.generateTripBookReportLite(clientCode, serviceTypes, originCities, destinationCities,
      tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, recipients,
      vehicleMap);

  }

  /**
   * Uses the same count check and hand-off as requestTripBookReportLite; only the async method
   * differs, and the vehicle map is fetched inline as the last argument.
   */
  @Override
  @Transactional
  public void requestTripBookReportDetail(List<String> clientCode,
                                         List<ServiceType> serviceTypes,
                                         List<String> originCities,
                                         List<String> destinationCities, List<Long> tripIds,
                                         List<Long> tripBookIds, TripType tripType,
                                         List<FreightType> freightTypes,
                                         List<TripBookStatus> statuses, Long fromDate,
                                         Long toDate, DateRangeBasis dateRangeBasis) {
    Long count = tripBookService.getTripBookCountByCriteria(
      clientCode, serviceTypes, originCities, destinationCities, tripIds, tripBookIds, tripType,
      freightTypes, statuses, fromDate, toDate, dateRangeBasis);
    if(count == 0) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),"No Records Found");
    }

    String recipients = UserContext.current().getUsername();

    asyncTripBookService.generateTripBookReportDetail(clientCode, serviceTypes, originCities,
      destinationCities, tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate,
      toDate, dateRangeBasis, recipients, tripBookService.getVehicleMap());
  }
}
