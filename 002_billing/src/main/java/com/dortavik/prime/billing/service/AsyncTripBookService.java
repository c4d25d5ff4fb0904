package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;
import java.util.Map;

/**
 * Contract for producing trip book reports in two forms, lite and detail, from one shared set of
 * filters. Both methods return void, so the caller gets no report back from the call itself.
 */
public interface AsyncTripBookService {

  /**
   * The filters are origin, destination and client code lists, source and destination ids, trip
   * type, freight types and statuses, plus a startTime/endTime window read according to
   * dateRangeBasis. userEmail and reportParams go along with the filters.
   */
  void generateTripBookReportLite(
      List<String> originCodes,
      List<ServiceType> serviceTypes,
      List<String> destinationCodes,
      List<String> clientCodes,
      List<Long> sourceIds,
      List<Long> destinationIds,
      TripType tripType,
      List<FreightType> freightTypes,
      List<TripBookStatus> statuses,
      Long startTime,
      Long endTime,
      DateRangeBasis dateRangeBasis,
      String userEmail,
      Map<String, String> reportParams);

  /**
   * Takes exactly the lite method's arguments; only the report form differs.
   */
  void generateTripBookReportDetail(
      List<String> originCodes,
      List<ServiceType> serviceTypes,
      List<String> destinationCodes,
      List<String> clientCodes,
      List<Long> sourceIds,
      List<Long> destinationIds,
      TripType tripType,
      List<FreightType> freightTypes,
      List<TripBookStatus> statuses,
      Long startTime,
      Long endTime,
      DateRangeBasis dateRangeBasis,
      String userEmail,
      Map<String, String> reportParams);
}
