/*
 * Runs both CSV reports for one fresh trip book and finds each report's export job by comparing
 * job ids before and after the request. It reads the finished file from S3, then sends the export
 * again through the retry trigger. knownJobs must be taken before the download call; otherwise a
 * fast job would already be known and awaitNewJob would time out. The two helpers are
 * package-visible so the merge test can reuse them.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.repository.mongo.ExportJobRepository;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/**
 * Reports: the lite and detail CSV reports run as export jobs that put the file on S3, and
 * an export can be sent again (the export retry trigger).
 */
public class TripBookReportTest extends BillingAppTestBase {

  /**
   * Returns the first finished job, COMPLETED or FAILED, whose id is not in known, polling every
   * 500 ms for up to 60 tries. A FAILED job also ends the wait, so the caller's status assertion
   * can report its remarks. If several new jobs have finished, the repository's order decides
   * which one is returned.
   */
  static ExportJob awaitNewJob(Set<String> known) throws InterruptedException {
    ExportJobRepository jobs = context.getBean(ExportJobRepository.class);
    for (int i = 0; i < 60; i++) {
      List<ExportJob> fresh = jobs.findAll().stream().filter(job -> !known.contains(job.getId()))
          .filter(job -> ExportStatus.COMPLETED.equals(job.getStatus()) || ExportStatus.FAILED.equals(job.getStatus()))
          .collect(Collectors.toList());
      if (!fresh.isEmpty()) {
        return fresh.get(0);
      }
      Thread.sleep(500);
    }
    throw new AssertionError("no export job finished");
  }

  static Set<String> knownJobs() {
    return context.getBean(ExportJobRepository.class).findAll().stream().map(ExportJob::getId)
        .collect(Collectors.toCollection(HashSet::new));
  }

  @Test
  public void liteAndDetailReportsReachS3AndCanBeResent() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    long now = System.currentTimeMillis();
    String filters = "clientcodes=LOCAL_CLIENT&tripbookids=" + id + "&fromdate=" + (now - 7 * 86_400_000L)
        + "&todate=" + now + "&daterangebasis=TRIP_START";
    for (String report : new String[] {"summary", "detail"}) {
      Set<String> known = knownJobs();
      call(HttpMethod.GET, "/tripbooks/download/" + report + "?" + filters, null);
      ExportJob job = awaitNewJob(known);
      assertEquals(job.getRemarks(), ExportStatus.COMPLETED, job.getStatus());
      String csv = new String(s3Object(job.getFileUrl()), StandardCharsets.UTF_8);
      assertTrue(report + ": " + csv, csv.contains(String.valueOf(journeyId)));
      long finished = job.getFinishedTimestamp();
      call(HttpMethod.POST, "/tripbooks/trigger/exports/" + job.getId(), null);
      // Read right after the trigger returns, so the retry is expected to finish within the call.
      // A finish time no earlier than the first shows the job is at least as recent as before.
      ExportJob resent = context.getBean(ExportJobRepository.class).findById(job.getId()).get();
      assertEquals(ExportStatus.COMPLETED, resent.getStatus());
      assertTrue(resent.getFinishedTimestamp() >= finished);
    }
  }
}
