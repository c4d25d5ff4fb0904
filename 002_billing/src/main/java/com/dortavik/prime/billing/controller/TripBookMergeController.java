/*
 * Exposes merging and unmerging of trip books and the recommendations for which books to merge,
 * each behind the ROLE_TRIPBOOKS_MERGE_UNMERGE authority. Every handler forwards its input to
 * TripBookMergeService and wraps the returned value in a Response.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.TripBookMergeRecommendationDto;
import com.dortavik.prime.billing.service.TripBookMergeService;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tripbooks")
public class TripBookMergeController {

  private final static String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private TripBookMergeService tripBookMergeService;


  /**
   * Each body element is a Spring Data Pair of two trip book ids. The whole list goes to the
   * service in one call, which returns a single boolean for the batch.
   */
  @RequestMapping(value = "/merge", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_MERGE_UNMERGE')")
  Response<Boolean> mergeTripBooks(@RequestBody List<Pair<Long, Long>> mergedTBPairs) {
    return new Response(tripBookMergeService.mergeTripBooks(mergedTBPairs));
  }

  /**
   * Takes a flat list of trip book ids to unmerge. The handler has no access modifier, and Spring
   * MVC still maps it as an endpoint.
   */
  @RequestMapping(value = "/unmerge", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_MERGE_UNMERGE')")
  Response<Boolean> unMergeTripBooks(@RequestBody List<Long> unMergedTBIds) {
    return new Response(tripBookMergeService.unMergeTripBooks(unMergedTBIds));
  }

  /**
   * tripBookIds is optional, so when it is absent the service receives null rather than an empty
   * list.
   */
  @RequestMapping(value = "/mergerecommendations", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @PreAuthorize("hasAuthority('ROLE_TRIPBOOKS_MERGE_UNMERGE')")
  Response<TripBookMergeRecommendationDto> getMergeRecommendations(@RequestParam(required = false)
                                                                           List<Long> tripBookIds) {
    return new Response(tripBookMergeService.getMergeRecommendations(tripBookIds));
  }
}
