package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;

/**
 * Contract for requesting trip book reports, lite or detail. The filters are the same as
 * AsyncTripBookService's report methods, but there is no user email or report parameters argument;
 * both requests return void.
 */
public interface TripBookReportService {
  /**
   * startTime and endTime bound the window, and dateRangeBasis picks which date it is applied to.
   */
  void requestTripBookReportLite(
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
      DateRangeBasis dateRangeBasis);

  /**
   * Takes exactly the lite request's arguments.
   */
  void requestTripBookReportDetail(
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
      DateRangeBasis dateRangeBasis);

}
