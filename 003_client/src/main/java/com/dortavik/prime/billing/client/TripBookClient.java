/*
 * Declares a Spring Cloud OpenFeign client for three GET endpoints of the prime-billing service.
 * Spring builds the implementation, and each call's arguments are sent as query parameters under
 * the lowercase names in the annotations. All three calls share the same filter set: client codes,
 * service types, origin and destination cities, trip and trip book ids, trip type, freight types,
 * and a required date range with its basis. The interface keeps no state, and the calls may be
 * made in any order.
 */
package com.dortavik.prime.billing.client;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base URL comes from the prime-billing.feign.url property, and the placeholder has no
 * default, so that property must be set wherever this client is created. The name identifies the
 * client to Feign.
 */
@FeignClient(name = "prime-billing", url = "${prime-billing.feign.url}")
@Component
public interface TripBookClient {

  /**
   * Returns one page of trip books. clientcodes, fromdate, todate and daterangebasis have no
   * required = false, so they are mandatory here. fromdate and todate are Long values whose
   * meaning is set by dateRangeBasis. By its default, page starts at 1, with 20 rows per page, so
   * a caller wanting the first page passes 1, not 0.
   */
  @GetMapping("/tripbooks")
  PaginatedResponse<TripBookLiteDto> getTripBookByFilters(@RequestParam("clientcodes") List<String> clientCodes
      , @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes
      , @RequestParam(value = "origincities", required = false) List<String> originCities
      , @RequestParam(value = "destinationcities", required = false) List<String> destinationCities
      , @RequestParam(value = "tripids", required = false) List<Long> tripIds
      , @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds
      , @RequestParam(value = "statuses", required = false) List<TripBookStatus> statuses
      , @RequestParam(value = "triptype", required = false) TripType tripType
      , @RequestParam(value = "freighttype", required = false) List<FreightType> freightType
      , @RequestParam("fromdate") Long fromDate
      , @RequestParam("todate") Long toDate
      , @RequestParam("daterangebasis") DateRangeBasis dateRangeBasis
      , @RequestParam(value = "page", defaultValue = "1") Integer page
      , @RequestParam(value = "size", defaultValue = "20") Integer size
  );

  /**
   * Takes the same filters as the paged list except statuses, so a summary cannot be narrowed by
   * status. The result is a map with String keys and one TripBookSummaryByStatusDto per key,
   * wrapped in a Response rather than a PaginatedResponse. It still accepts page and size.
   */
  @GetMapping("/tripbooks/summary")
  Response<Map<String, TripBookSummaryByStatusDto>> getTripBooksSummary(@RequestParam("clientcodes") List<String> clientCodes
      , @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes
      , @RequestParam(value = "origincities", required = false) List<String> originCities
      , @RequestParam(value = "destinationcities", required = false) List<String> destinationCities
      , @RequestParam(value = "tripids", required = false) List<Long> tripIds
      , @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds
      , @RequestParam(value = "triptype", required = false) TripType tripType
      , @RequestParam(value = "freighttype", required = false) List<FreightType> freightType
      , @RequestParam("fromdate") Long fromDate
      , @RequestParam("todate") Long toDate
      , @RequestParam("daterangebasis") DateRangeBasis dateRangeBasis
      , @RequestParam(value = "page", defaultValue = "1") Integer page
      , @RequestParam(value = "size", defaultValue = "20") Integer size
  );

  /**
   * Returns nothing, so the caller gets no report data back, only a failure if the call errors.
   * Unlike the other two calls, clientcodes is optional here. There is no paging, so every matching
   * trip book falls within the report, which the service sends to the user of the call's token.
   */
  @GetMapping("/tripbooks/download/summary")
  void generateTripBookLiteReport(@RequestParam(value = "clientcodes", required = false) List<String> clientCodes
      , @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes
      , @RequestParam(value = "origincities", required = false) List<String> originCities
      , @RequestParam(value = "destinationcities", required = false) List<String> destinationCities
      , @RequestParam(value = "tripids", required = false) List<Long> tripIds
      , @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds
      , @RequestParam(value = "statuses", required = false) List<TripBookStatus> statuses
      , @RequestParam(value = "triptype", required = false) TripType tripType
      , @RequestParam(value = "freighttype", required = false) List<FreightType> freightType
      , @RequestParam("fromdate") Long fromDate
      , @RequestParam("todate") Long toDate
      , @RequestParam("daterangebasis") DateRangeBasis dateRangeBasis
  );
}
