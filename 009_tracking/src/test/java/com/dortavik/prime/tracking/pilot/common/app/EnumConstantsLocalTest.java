/*
 * Runs three services of the shared context directly and asserts on what they return or store.
 * Each test builds its own rows, keyed by System.nanoTime(), with the base class's
 * insert/row/audited helpers and VehicleEtaGpsHostsLocalTest's pilot and activity helpers. The
 * services read enum constants from those rows, an uploaded sheet or a JSON string.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActivityUnsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.policy.PolicyUploadResultDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PayoutDetailComponentType;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityUnsService;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyNomineeService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAppService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Jobs of the context AppConfig builds that read an enum constant the code names: the daily
 * toll/checkpost stoppage report, a nominee sheet with the pilot
 * himself ("Self") and the v1 payout screen's leave breakup. Each test makes its own rows.
 */
public class EnumConstantsLocalTest extends LocalContextBase {

  /**
   * An hour in milliseconds.
   */
  private static final long HOUR = 3600 * 1000L;

  @Test
  public void tollAndCheckpostReportListsYesterdaysActivity() {
    long stamp = System.nanoTime();
    long pilotId = VehicleEtaGpsHostsLocalTest.pilot(stamp, true);
    // Midnight IST today minus 12 hours is noon IST yesterday: the activity then runs 04:00–12:00
    // and each stoppage 08:00–09:00 of the previous IST day.
    long completed = new DateTime().withZone(ChronosConstants.IST).withMillisOfDay(0).getMillis() - 12 * HOUR;
    long activityId = VehicleEtaGpsHostsLocalTest.activity(pilotId, stamp, "COMPLETED", "TRIP", "HR55A" + stamp % 10000,
        "PITSTOP", stamp, "PITSTOP", stamp + 1, completed - 8 * HOUR, completed);
    // One considerable stoppage of each type, each with a node name unique to this run.
    for (String type : new String[] {"STOPPED_AT_TOLL", "STOPPED_AT_CHECKPOST"}) {
      insert("pilot_activity_uns", row("activity_id", activityId, "pilot_id", pilotId, "stoppage_type", type,
          "node_identified", type + "-" + stamp, "is_considerable", true, "start_time", completed - 4 * HOUR,
          "end_time", completed - 3 * HOUR, "time", 60.0, "latitude", 28.4, "longitude", 77.0));
    }

    // The report covers every activity of the last day, so this test's activity is picked out by
    // id.
    PilotActivityUnsDto report = context.getBean(PilotActivityUnsService.class)
        .findActivitiesWithExtraStoppageInLastday().stream()
        .filter(x -> activityId == x.getActivityId()).findFirst().orElse(null);

    assertNotNull(report);
    assertEquals(pilotId, report.getPilotId().longValue());
    // Compared as sets, so the order in which the report joins node names with commas doesn't
    // matter.
    assertEquals(new HashSet<>(Arrays.asList("STOPPED_AT_TOLL-" + stamp, "STOPPED_AT_CHECKPOST-" + stamp)),
        new HashSet<>(Arrays.asList(report.getNodesIdentified().split(","))));
  }

  @Test
  public void nomineeSheetWithThePilotHimselfIsSaved() throws Exception {
    // A pilot code unique to the run, used below to find the stored nominee row.
    String pilotCode = "NS-" + System.nanoTime();
    // 40 years old tomorrow, so the stored age is 39.
    String dob = DateTime.now().plusDays(1).minusYears(40).toString("dd/MM/yy") + " 00:00";
    ByteArrayOutputStream sheet = new ByteArrayOutputStream();
    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
      Sheet nominees = workbook.createSheet();
      // A header row, then one nominee whose relationship "Self" is written in mixed case.
      String[][] cells = {{"Pilot Code", "Insured Name", "Dob", "Insured Gender", "Relationship", "Sum Insured", "Uhid"},
          {pilotCode, "Ravi Kumar", dob, "Male", "Self", "300000", "UHID-" + pilotCode}};
      for (int r = 0; r < cells.length; r++) {
        Row row = nominees.createRow(r);
        for (int c = 0; c < cells[r].length; c++) {
          row.createCell(c).setCellValue(cells[r][c]);
        }
      }
      // Writes the workbook into memory; try-with-resources closes it afterwards.
      workbook.write(sheet);
    }

    // The multipart file has a null content type, so the upload depends only on the bytes.
    PolicyUploadResultDto result = context.getBean(PolicyNomineeService.class).uploadPolicyNomineeFromExcel(
        new MockMultipartFile("file", "nominees.xlsx", null, sheet.toByteArray()));

    // The service's message is the failure text if the upload is not successful.
    assertTrue(String.valueOf(result.getMessage()), result.getIsSuccessful());
    // The mixed-case "Self" from the sheet is stored as the constant name "SELF".
    assertEquals("SELF", jdbc().queryForObject(
        "select relation from policy_nominee where user_emp_code = ? and is_active", String.class, pilotCode));
    assertEquals(Integer.valueOf(39), jdbc().queryForObject(
        "select age from policy_nominee where user_emp_code = ? and is_active", Integer.class, pilotCode));
  }

  @Test
  public void leaveBreakupOfThePayoutScreenTotalsTheLeaveHours() throws Exception {
    long stamp = System.nanoTime();
    long pilotId = VehicleEtaGpsHostsLocalTest.pilot(stamp, true);
    long start = System.currentTimeMillis() - 72 * HOUR;
    // A single planned-leave row of exactly 5 hours, with modified timestamps equal to the raw
    // ones; stamp is used as the payout period id.
    insert("pilot_payout_duty_report", audited("pilot_payout_period_id", stamp, "sub_period_type", "SUB_PERIOD_1",
        "pilot_id", pilotId, "pilot_state", "LEAVE", "pilot_state_type", "PLANNED_LEAVE", "start_timestamp", start,
        "end_timestamp", start + 5 * HOUR, "modified_start_timestamp", start, "modified_end_timestamp", start + 5 * HOUR));

    // The component type is read through the context's ObjectMapper, so its JSON mapping of
    // "LEAVE" is what resolves the constant.
    PayoutDetailComponentType leave = context.getBean(ObjectMapper.class)
        .readValue("\"LEAVE\"", PayoutDetailComponentType.class);
    // The same stamp goes in as the payout period id, so only this test's row is in the breakup.
    PilotAppPayoutWrapperDto breakup = context.getBean(PilotPayoutAppService.class)
        .getUnavailabilityDetails(pilotId, stamp, leave, null);

    // The 5-hour leave appears as "5", both in the first row's third field and in the first footer
    // value.
    assertEquals("5", ((PilotAppDetailsDto) breakup.getPilotPayoutReportList().iterator().next()).getField3());
    assertEquals("5", breakup.getFooterList().get(0).getValue());
  }
}
