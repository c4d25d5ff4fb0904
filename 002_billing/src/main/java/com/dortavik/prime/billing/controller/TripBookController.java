/*
 * Serves the authenticated trip book API: detail for a single book, a paginated filtered search, a
 * per-status summary, requests for lite and detail report downloads, a retry for a report, edits
 * to user fields, exclusion toggling and the audit log. Each method only binds query, path or body
 * values and forwards them to one of four services. It wraps the result in a Response, except the
 * search, which returns the service's PaginatedResponse as is. Each method is gated by its own
 * Spring Security @PreAuthorize authority, and every endpoint documents both an Authorization and
 * a Business header in Swagger.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.ExcludeUnexcludeTBDto;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.dto.UserEditableFieldsDto;
import com.dortavik.prime.billing.dto.audit.AuditTrail;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.service.TripBookAuditLogService;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;
import com.dortavik.prime.billing.service.TripBookReportService;
import com.dortavik.prime.billing.service.TripBookService;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tripbooks")
public class TripBookController {

  /**
   * Header name shown as required in each endpoint's Swagger annotations; the annotation documents
   * the header but does not check it.
   */
  private final static String AUTHORIZATION_KEY = "Authorization";
  /**
   * Header name for the business context, listed as required next to Authorization in every
   * endpoint's Swagger annotations.
   */
  private final static String BUSINESS_CONTEXT = "Business";

  /**
   * The four services are field-injected, and the controller holds no other state, so handlers
   * share nothing between requests.
   */
  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripBookReportService tripBookReportService;

  @Autowired
  private TripBookDataUpdateService tripBookDataUpdateService;

  @Autowired
  private TripBookAuditLogService tripBookAuditLogService;

  /**
   * Returns the detailed view of one trip book, where the path value is the trip book id passed
   * unchanged to the service.
   */
  @RequestMapping(value = "/{tripBookId}", method = RequestMethod.GET)
  @ApiImplicitParams({
      // Every endpoint repeats this pair of header declarations; ApiImplicitParams groups the two
      // for Swagger.
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_SEARCH_VIEW')")
  public Response<TripBookDetailDto> getTripBookDetails(@PathVariable("tripBookId") Long tripBookId) {
    return new Response(tripBookService.getTripBookDetailedDto(tripBookId));
  }

  /**
   * Search endpoint at the base path. clientcodes, fromdate, todate and daterangebasis are
   * required, so Spring rejects a request that lacks any of them; the other filters are optional
   * and arrive as null when absent. page defaults to 1 and size to 20, so a call with neither asks
   * for page 1 of 20 rows, however the service counts pages.
   */
  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_SEARCH_VIEW')")
  public PaginatedResponse<TripBookLiteDto> getTripBookByFilters(
      @RequestParam(value = "clientcodes") List<String> clientCodes,
      @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes,
      @RequestParam(value = "origincities", required = false) List<String> originCities,
      @RequestParam(value = "destinationcities", required = false) List<String> destinationCities,
      @RequestParam(value = "tripids", required = false) List<Long> tripIds,
      @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds,
      @RequestParam(value = "statuses", required = false) List<TripBookStatus> statuses,
      @RequestParam(value = "triptype", required = false) TripType tripType,
      @RequestParam(value = "freighttype", required = false) List<FreightType> freightTypes,
      @RequestParam(value = "fromdate") Long fromDate, @RequestParam(value = "todate") Long toDate,
      @RequestParam(value = "daterangebasis") DateRangeBasis dateRangeBasis,
      @RequestParam(value = "page", defaultValue = "1") Integer page,
      @RequestParam(value = "size", defaultValue = "20") Integer size) {
    // The service takes tripType and freightTypes before statuses, which differs from the order
    // the parameters are declared in, so the call lists them in the service's order.
    return tripBookService
        .getPaginatedTripBooksByFilters(clientCodes, serviceTypes, originCities, destinationCities,
            tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis, page, size);
  }

  /**
   * Takes the same filters as the search except statuses, which the summary has no parameter for;
   * the result is a map from a string key to a per-status summary DTO.
   */
  @RequestMapping(value = "/summary", method = RequestMethod.GET)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_SEARCH_VIEW')")
  public Response<Map<String, TripBookSummaryByStatusDto>> generateTripBookReport(
      @RequestParam(value = "clientcodes") List<String> clientCodes,
      @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes,
      @RequestParam(value = "origincities", required = false) List<String> originCities,
      @RequestParam(value = "destinationcities", required = false) List<String> destinationCities,
      @RequestParam(value = "tripids", required = false) List<Long> tripIds,
      @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds,
      @RequestParam(value = "triptype", required = false) TripType tripType,
      @RequestParam(value = "freighttype", required = false) List<FreightType> freightTypes,
      @RequestParam(value = "fromdate") Long fromDate, @RequestParam(value = "todate") Long toDate,
      @RequestParam(value = "daterangebasis") DateRangeBasis dateRangeBasis,
      @RequestParam(value = "page", defaultValue = "1") Integer page,
      @RequestParam(value = "size", defaultValue = "20") Integer size) {
    // page and size are forwarded here as well, with the same defaults of 1 and 20.
    return new Response(tripBookService
        .getTripBooksSummaryByFilters(clientCodes, serviceTypes, originCities, destinationCities,
            tripIds, tripBookIds, tripType, freightTypes, fromDate, toDate, dateRangeBasis, page, size));
  }

  /**
   * Asks TripBookService to retry generating the report whose id is in the path. It is a GET with
   * no response body, and it needs the download authority rather than the search one.
   */
  @RequestMapping(value = "/reports/{id}/retry", method = RequestMethod.GET)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_DOWNLOAD')")
  public void excludeTripBookById(@PathVariable("id") String id) {
    tripBookService.retryReportGeneration(id);
  }

  /**
   * Requests a lite report with the search filters minus paging. Unlike the search, clientcodes is
   * optional here, while the date range and its basis stay required.
   */
  @RequestMapping(value = "/download/summary", method = RequestMethod.GET)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_DOWNLOAD')")
  public void generateTripBookLiteReport(
      @RequestParam(value = "clientcodes", required = false) List<String> clientCode,
      @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes,
      @RequestParam(value = "origincities", required = false) List<String> originCities,
      @RequestParam(value = "destinationcities", required = false) List<String> destinationCities,
      @RequestParam(value = "tripids", required = false) List<Long> tripIds,
      @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds,
      @RequestParam(value = "statuses", required = false) List<TripBookStatus> statuses,
      @RequestParam(value = "triptype", required = false) TripType tripType,
      @RequestParam(value = "freighttype", required = false) List<FreightType> freightTypes,
      @RequestParam(value = "fromdate") Long fromDate, @RequestParam(value = "todate") Long toDate,
      @RequestParam(value = "daterangebasis") DateRangeBasis dateRangeBasis) {
    // Nothing is returned to the caller: the method only hands the request to the report service,
    // and the reply has an empty body.
    tripBookReportService
        .requestTripBookReportLite(clientCode, serviceTypes, originCities, destinationCities,
            tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis);
  }

  /**
   * Detail counterpart of the lite download, with identical parameters forwarded in the same order
   * to requestTripBookReportDetail.
   */
  @RequestMapping(value = "/download/detail", method = RequestMethod.GET)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_DOWNLOAD')")
  public void generateTripBookDetailReport(
      @RequestParam(value = "clientcodes", required = false) List<String> clientCode,
      @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes,
      @RequestParam(value = "origincities", required = false) List<String> originCities,
      @RequestParam(value = "destinationcities", required = false) List<String> destinationCities,
      @RequestParam(value = "tripids", required = false) List<Long> tripIds,
      @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds,
      @RequestParam(value = "statuses", required = false) List<TripBookStatus> statuses,
      @RequestParam(value = "triptype", required = false) TripType tripType,
      @RequestParam(value = "freighttype", required = false) List<FreightType> freightTypes,
      @RequestParam(value = "fromdate") Long fromDate, @RequestParam(value = "todate") Long toDate,
      @RequestParam(value = "daterangebasis") DateRangeBasis dateRangeBasis) {
    // The argument order matches the lite call, so a change to the filter list has to be made in
    // both download methods.
    tripBookReportService
        .requestTripBookReportDetail(clientCode, serviceTypes, originCities, destinationCities,
            tripIds, tripBookIds, tripType, freightTypes, statuses, fromDate, toDate, dateRangeBasis);
  }

  /**
   * Updates the user-editable fields on one trip book and returns the service's boolean result; it
   * needs the edit authority.
   */
  @RequestMapping(value = "/{tripBookId}/user_input", method = RequestMethod.PUT)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_EDIT')")
  public Response<Boolean> updateUserEditableFields(@PathVariable("tripBookId") Long tripBookId,
                                                    @RequestBody UserEditableFieldsDto userEditableFieldsDto) {
    return new Response(tripBookDataUpdateService
        .updateUserEditableFields(tripBookId, userEditableFieldsDto));
  }

  /**
   * Excludes or unexcludes, in one call, the trip books named in the body DTO; the boolean comes
   * straight from the service.
   */
  @RequestMapping(value = "/exclude", method = RequestMethod.POST)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_EXCLUDE_UNEXCLUDE')")
  public Response<Boolean> excludeUnexcludeFields(@RequestBody ExcludeUnexcludeTBDto dto) {
    return new Response(tripBookService.excludeUnexcludeTripBooks(dto));
  }

  /**
   * Returns one page of the audit trail for a trip book. The page parameter has no default here,
   * so a request without it is rejected before the service runs.
   */
  @RequestMapping(value = "/{tripBookId}/auditlogs", method = RequestMethod.GET)
  @ApiImplicitParams({
      @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header"),
      @ApiImplicitParam(name = BUSINESS_CONTEXT, value = "Business", required = true,
          dataType = "string", paramType = "header")})
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_ACTION_LOG')")
  public Response<AuditTrail> getTripBookAuditLogs(@PathVariable("tripBookId") Long tripBookId,
                                                   @RequestParam(name = "page") Integer pageNumber) {
    // pageNumber is passed unchanged, so its numbering follows the audit log service.
    return new Response(tripBookAuditLogService.getAuditLog(tripBookId, pageNumber));
  }
}
