package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.dto.report.GenericReportRequestDto;
import com.dortavik.prime.tracking.pilot.common.enums.ReportName;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.payout.PayoutInvoiceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.report.GenericReportService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * Payout and report jobs of the context AppConfig builds, on rows of this test's own: the payout
 * summary's average pay days, a report mailed to two recipients (SMTP stand-in), the mileage
 * benchmark job's harsh-braking row and the payout invoice PDF (S3 stand-in).
 */
public class PayoutReportsLocalTest extends LocalContextBase {

  /**
   * Milliseconds in a day, 86,400,000; pay-day lengths and payout spans are stored in
   * milliseconds.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  @Test
  public void payoutSummaryAveragesThePilotsPayDays() {
    long now = System.currentTimeMillis();
    List<Long> payoutIds = new ArrayList<>();
    // Two pilots, one with 28.5 pay days and one with 31; their mean, 29.75 days, is what the
    // summary must render.
    for (double payDays : new double[] {28.5, 31}) {
      long pilotId = pilot("SU-" + now + "-" + payDays);
      long payoutId = payout(pilotId, now, "PROCESSED");
      // Metrics row for the same period id as the payout; only total_pay_days_in_millis differs
      // between the pilots, e.g. 28.5 × 86,400,000 = 2,462,400,000 ms, while the other columns are
      // the same for both.
      insert("pilot_payout_metrics", audited("pilot_id", pilotId, "period_id", now,
          "sub_period_type", "SUB_PERIOD_1", "total_pay_days_in_millis", (long) (payDays * DAY),
          "total_on_duty_time", 20 * DAY, "total_on_rest_time", 8 * DAY, "total_on_leave_time", 0L,
          "total_in_active_time", 0L, "total_absent_time", 0L, "total_non_payable_dng", 0L,
          "total_max_period_days_in_millis", 31 * DAY, "max_days_in_month", 31, "leaves_allowed", 4,
          "extrapolated_days", 0, "total_duties", 20, "total_trips", 24,
          "total_not_confirmed_penalty", 0, "total_late_reported_penalty", 0,
          "total_not_reported_penalty", 0));
      payoutIds.add(payoutId);
    }

    String average = context.getBean(PilotPayoutTransactionService.class).calculateSummary(payoutIds,
        PilotPayoutTransactionType.MONTHLY_TRANSACTION_1, PilotPayoutType.MONTHLY_PAYOUT, now)
        .getAveragePayDays();

    // (28.5 + 31) / 2 = 29.75 days, and 0.75 of a day is 18 hours, so the average reads as 29 days
    // and 18 hours.
    assertEquals("29 days and 18 hours", average);
  }

  @Test
  public void reportMailedToTwoRecipientsReachesBothAsWorkbooks() throws Exception {
    long now = System.currentTimeMillis();
    // Hub and warehouse both take the id now, the warehouse's hub_id points at that hub, and the
    // report is asked for that one warehouse.
    jdbc().update("insert into Hub (id, hub_code, latitude, longitude, is_active, hub_available)"
        + " values (?, ?, 28.6, 77.2, 1, 1)", now, "PR-" + now);
    jdbc().update("insert into Client_Ware_House (id, code, hub_id, latitude, longitude, is_active)"
        + " values (?, ?, ?, 28.5, 77.1, 1)", now, "PC-" + now, now);
    GenericReportRequestDto request = new GenericReportRequestDto();
    request.setReportName(ReportName.CWH_NEAREST_HUB);
    request.setCwhIds(Collections.singletonList(now));
    request.setMailId(Arrays.asList("first-" + now + "@mail.example", "second-" + now + "@mail.example"));

    List<?> rows = context.getBean(GenericReportService.class).generateReport(request);

    assertEquals(1, rows.size());
    for (String recipient : request.getMailId()) {
      // Waits up to 30 s for a message with this recipient directly after a To: header, so each
      // address must be found that way.
      String mail = poll(() -> hosts.smtp.messages().stream()
          .filter(m -> m.contains("To: " + recipient)).findFirst().orElse(null));
      assertTrue(mail, mail.contains("Subject: local: CWH_NEAREST_HUB"));
      // ISO-8859-1 maps each char back to one byte, so the raw text becomes the original bytes,
      // parsed as a MIME message without a mail session.
      Multipart parts = (Multipart) new MimeMessage(null,
          new ByteArrayInputStream(mail.getBytes(StandardCharsets.ISO_8859_1))).getContent();
      // The attachment is taken to be the last body part, and its name must end in .xlsx.
      Part attachment = parts.getBodyPart(parts.getCount() - 1);
      assertTrue(attachment.getFileName(), attachment.getFileName().endsWith(".xlsx"));
      try (XSSFWorkbook workbook = new XSSFWorkbook(attachment.getInputStream())) {
        // The first sheet's second row must start with the warehouse id, now, read as a number.
        assertEquals(recipient, now,
            (long) workbook.getSheetAt(0).getRow(1).getCell(0).getNumericCellValue());
      }
    }
  }

  @Test
  public void mileageBenchmarkJobTypesTheHarshBrakingRow() {
    long now = System.currentTimeMillis();
    long pilotId = pilot("HB-" + now);
    // Completed trip of the pilot from start node now to end node now + 1, running from nine hours
    // to one hour ago; the behaviour row below hangs off its id.
    long activityId = insert("pilot_activity", audited("pilot_id", pilotId, "pilot_duty_id", now,
        "activity_type", "TRIP", "activity_status", "COMPLETED", "start_node_id", now,
        "start_node_type", "PITSTOP", "end_node_id", now + 1, "end_node_type", "PITSTOP",
        "actual_start_time", now - 9 * 3600000L, "actual_completion_time", now - 3600000L,
        "is_placement_dry_run", false, "is_verified", false, "record_version_number", 0));
    insert("activity_wise_driving_behavior", audited("pilot_id", pilotId, "activity_id", activityId,
        "driving_behaviour", "HARSH_BRAKING", "metric_name", "COUNT", "metric_value", "3", "score", 70f));
    // Moves the job's shedlock entry into the past so that a lock left by an earlier run does not
    // stop the direct call below.
    jdbc().update("update shedlock set lock_until = now() - interval 1 second where name = ?",
        "generateMileageUstaadBenchmarks");

    context.getBean(Schedule.class).generateMileageUstaadBenchmarks();

    // The job must write exactly one threshold row, of type HARSH_BRAKING, for the start node now.
    assertEquals(Collections.singletonList("HARSH_BRAKING"), jdbc().queryForList(
        "select entity_type from measured_entity_variable_threshold where start_node_id = ?",
        String.class, now));
  }

  @Test
  public void payoutInvoicePdfHoldsNoPlaceholder() throws Exception {
    long now = System.currentTimeMillis();
    long payoutId = payout(pilot("IN-" + now), now, "PROCESSED");
    // Adds an approved phase-2 transaction beside the processed phase-1 one that payout made; the
    // pilot id is read back from the payout row.
    insert("pilot_payout_transaction", audited("pilot_payout_id", payoutId, "pilot_id",
        jdbc().queryForObject("select pilot_id from pilot_payout where id = ?", Long.class, payoutId),
        "total_amount", 15000.0, "transaction_type", "MONTHLY_TRANSACTION_2", "status", "PET_APPROVED"));

    context.getBean(PayoutInvoiceService.class).generateInvoiceUrlForPayoutIds(
        Collections.singletonList(payoutId));

    String url = jdbc().queryForObject("select url from payout_invoice where payout_id = ?",
        String.class, payoutId);
    // Fetches the stored invoice and extracts its text with PDFBox; the pilot's emp code must be
    // in it and no ${ may be left from the template.
    try (InputStream in = new URL(url).openStream(); PDDocument pdf = PDDocument.load(in)) {
      String text = new PDFTextStripper().getText(pdf);
      assertTrue(text, text.contains("IN-" + now));
      assertFalse(text, text.contains("${"));
    }
  }

  @Test
  public void invoicesOfOnePilotsTwoPayoutsAreBothGenerated() {
    long now = System.currentTimeMillis();
    long pilotId = pilot("IT-" + now);
    List<Long> payoutIds = new ArrayList<>();
    // Periods now and now + 1 give the one pilot two distinct payouts, each with both
    // transactions.
    for (long periodId : new long[] {now, now + 1}) {
      long payoutId = payout(pilotId, periodId, "PROCESSED");
      insert("pilot_payout_transaction", audited("pilot_payout_id", payoutId, "pilot_id", pilotId,
          "total_amount", 15000.0, "transaction_type", "MONTHLY_TRANSACTION_2", "status", "PET_APPROVED"));
      payoutIds.add(payoutId);
    }

    context.getBean(PayoutInvoiceService.class).generateInvoiceUrlForPayoutIds(payoutIds);

    for (long payoutId : payoutIds) {
      // Each payout must get its own invoice row whose URL starts with http.
      assertTrue("payout " + payoutId, jdbc().queryForObject(
          "select url from payout_invoice where payout_id = ?", String.class, payoutId).startsWith("http"));
    }
  }

  private static long pilot(String empCode) {
    // A bare User row with the PILOT role, without the audit columns that audited adds.
    return insert("User", row("first_name", "Payout", "emp_code", empCode,
        "role", UserRole.PILOT.getValue()));
  }

  /** A monthly payout of the period with its first (phase-1) transaction in the given status. */
  private static long payout(long pilotId, long periodId, String status) {
    long now = System.currentTimeMillis();
    // The payout spans the 30 days up to now with 30000 in total; its first transaction carries
    // half of that, 15000, in the given status.
    long payoutId = insert("pilot_payout", audited("pilot_id", pilotId, "period_id", periodId,
        "payout_type", "MONTHLY_PAYOUT", "total_amount", 30000.0, "start_timestamp", now - 30 * DAY,
        "end_timestamp", now));
    insert("pilot_payout_transaction", audited("pilot_payout_id", payoutId, "pilot_id", pilotId,
        "total_amount", 15000.0, "transaction_type", "MONTHLY_TRANSACTION_1", "status", status));
    return payoutId;
  }
}
