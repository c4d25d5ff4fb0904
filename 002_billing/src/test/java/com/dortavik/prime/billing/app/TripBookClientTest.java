/*
 * Builds the TripBookClient Feign interface with SpringMvcContract and a Spring decoder over the
 * service's own message converters. It points the client at the running service and sends the
 * local token and the PRIME business header on every request. One test searches, summarises and
 * exports a single trip book, polling the export job store until the new job ends. The other
 * checks that an export matching no trip book fails with a 400 FeignException.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.repository.mongo.ExportJobRepository;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.prime.billing.client.TripBookClient;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import feign.Feign;
import feign.FeignException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringMvcContract;

import standins.billing.BillingHosts;

/** 003's TripBookClient, built as Spring Cloud builds it, against the started service. */
public class TripBookClientTest extends BillingAppTestBase {

  private static final List<String> CLIENTS = Collections.singletonList("LOCAL_CLIENT");

  private static TripBookClient client() {
    HttpMessageConverters converters = context.getBean(HttpMessageConverters.class);
    // ResponseEntityDecoder over SpringDecoder decodes bodies with the converters of the running
    // context, so JSON maps the same way it does inside the service.
    return Feign.builder().contract(new SpringMvcContract())
        .decoder(new ResponseEntityDecoder(new SpringDecoder(() -> converters)))
        .requestInterceptor(template -> template.header("Authorization", "Bearer " + BillingHosts.LOCAL_TOKEN)
            .header("Business", "PRIME"))
        .target(TripBookClient.class, url(""));
  }

  @Test
  public void searchSummaryAndReportOfATripBook() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    List<Long> journeys = Collections.singletonList(journeyId);
    long now = System.currentTimeMillis();
    long from = now - 7 * 86_400_000L;

    // The nulls leave filters unset. Only the client, the journey, INCOMPLETE status and the last
    // seven days by trip start are given, so exactly this trip book must match.
    PaginatedResponse<TripBookLiteDto> page = client().getTripBookByFilters(CLIENTS, null, null, null, journeys,
        null, Collections.singletonList(TripBookStatus.INCOMPLETE), null, null, from, now, DateRangeBasis.TRIP_START,
        null, null);
    assertEquals(1, page.getTotalCount());
    assertEquals(id, (long) page.getResponse().get(0).getId());
    assertEquals("TRIP-" + journeyId, page.getResponse().get(0).getTripCode());

    // The summary is keyed by status name and also carries a TOTAL entry.
    Map<String, TripBookSummaryByStatusDto> summary = client().getTripBooksSummary(CLIENTS, null, null, null,
        journeys, null, null, null, from, now, DateRangeBasis.TRIP_START, null, null).getResponse();
    assertEquals(1, summary.get("INCOMPLETE").getCount());
    assertEquals(1, summary.get("TOTAL").getCount());

    ExportJobRepository jobs = context.getBean(ExportJobRepository.class);
    // Ids of jobs already stored are remembered, so the poll below accepts only the job this call
    // creates.
    Set<String> known = jobs.findAll().stream().map(ExportJob::getId).collect(Collectors.toSet());
    client().generateTripBookLiteReport(CLIENTS, null, null, null, journeys, null, null, null, null, from, now,
        DateRangeBasis.TRIP_START);
    ExportJob job = null;
    // Polls up to 60 times at 500 ms, about 30 seconds, until a new job reaches COMPLETED or
    // FAILED; a FAILED job also stops the loop, so its remarks appear in the assertion below.
    for (int i = 0; i < 60 && job == null; i++) {
      Thread.sleep(500);
      job = jobs.findAll().stream().filter(j -> !known.contains(j.getId()) && (ExportStatus.COMPLETED
          .equals(j.getStatus()) || ExportStatus.FAILED.equals(j.getStatus()))).findFirst().orElse(null);
    }
    assertEquals(job.getRemarks(), ExportStatus.COMPLETED, job.getStatus());
    // The report is addressed to the local user, and the stored file must contain the journey id.
    assertEquals(BillingHosts.LOCAL_USER, job.getRecipients());
    assertTrue(new String(s3Object(job.getFileUrl()), StandardCharsets.UTF_8).contains(String.valueOf(journeyId)));
  }

  @Test
  public void reportMatchingNothingFailsTheCall() {
    long now = System.currentTimeMillis();
    try {
      // A journey id from newJourneyId with no trip book created for it, over a one-day window.
      client().generateTripBookLiteReport(CLIENTS, null, null, null, Collections.singletonList(newJourneyId()),
          null, null, null, null, now - 86_400_000L, now, DateRangeBasis.TRIP_START);
      fail("a report of no trip books was accepted");
    } catch (FeignException e) {
      // The refusal reaches the caller as a FeignException carrying the HTTP status.
      assertEquals(400, e.status());
    }
  }
}
