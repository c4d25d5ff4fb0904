/*
 * Serves annexure rows, trip book details by journey and enum display names under /unauth/. No
 * handler here carries a @PreAuthorize annotation, unlike the other trip book controllers. Each
 * method forwards to AnnexureService, TripBookService or EnumDisplayService and wraps the result
 * in a Response.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.tripbook.TripBookAnnexureDto;
import com.dortavik.prime.billing.service.AnnexureService;
import com.dortavik.prime.billing.service.EnumDisplayService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/unauth/")
public class UnauthController {

  private static final Logger log = LoggerFactory.getLogger(UnauthController.class);

  @Autowired
  private AnnexureService annexureService;

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  EnumDisplayService enumDisplayService;

  /**
   * Returns the header row for the annexure identified by the code in the path.
   */
  @RequestMapping(value = "annexures/{code}/header-row", method = RequestMethod.GET)
  public Response<String> getHeaderRow(@PathVariable(name = "code") String annexureCode) {
    return new Response(annexureService.getHeaderRow(annexureCode));
  }

  /**
   * Builds one annexure data row: the code selects the annexure, and journeyId selects the trip
   * whose row is built.
   */
  @RequestMapping(value = "annexures/{code}/trips/{journeyId}/data-row", method = RequestMethod.GET)
  public Response<String> getAnnexureDataRow(@PathVariable(name = "code") String annexureCode,
                                             @PathVariable(name = "journeyId") Long journeyId) {
    return new Response(annexureService.getAnnexureDataRow(annexureCode, journeyId));
  }

  @RequestMapping(value = "/tripbooks/list", method = RequestMethod.POST)
  public Response<List<TripBookAnnexureDto>> getTripBookDetails(@RequestBody List<Long> journeyIds) {
    // A null or empty id list gets an empty list back without calling the service. Otherwise the
    // service looks the books up by journey id, not by trip book id.
    if (!CollectionUtils.isEmpty(journeyIds))
      return new Response(tripBookService.getTripBookDetailByJourneyIds(journeyIds));
    return new Response(Collections.emptyList());
  }

  /**
   * Returns the service's map of enum keys to display text without changing it.
   */
  @RequestMapping(value = "/enum", method = RequestMethod.GET)
  public Response<Map<String, String>> getEnumMap() {
    return new Response(enumDisplayService.getEnumStringMapping());
  }

}
