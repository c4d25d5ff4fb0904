/*
 * Round-trips sheets through the generic generator and reader using two bean classes whose
 * properties match column titles by name, as "start" and "dutyId" show. One test sets the JVM
 * default zone to UTC and checks that a date cell is still read at +5:30. The other writes beans,
 * reads them back, and collects blank-cell errors into a list.
 */
package com.dortavik.prime.tracking.pilot.common.util.excel;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class GenericReportReaderImplTest {

  /**
   * The getters and setters expose the text, decimal and long properties, which become the
   * "pilotCode", "amount" and "dutyId" columns.
   */
  public static class Row {
    private String pilotCode;
    private BigDecimal amount;
    private Long dutyId;

    public String getPilotCode() {
      return pilotCode;
    }

    public void setPilotCode(String pilotCode) {
      this.pilotCode = pilotCode;
    }

    public BigDecimal getAmount() {
      return amount;
    }

    public void setAmount(BigDecimal amount) {
      this.amount = amount;
    }

    public Long getDutyId() {
      return dutyId;
    }

    public void setDutyId(Long dutyId) {
      this.dutyId = dutyId;
    }
  }

  public static class Shift {
    private DateTime start;

    public DateTime getStart() {
      return start;
    }

    public void setStart(DateTime start) {
      this.start = start;
    }
  }

  /** A date cell typed as 01/03/24 10:00 is 10:00 at +5:30, whatever the server's time zone. */
  @Test
  public void dateCellIsReadAsIndianTimeOnAUtcServer() throws Exception {
    // The server's zone is saved and put back in finally, so later tests do not run on UTC.
    TimeZone serverZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
      Sheet sheet = workbook.createSheet();
      sheet.createRow(0).createCell(0).setCellValue("start");
      Cell cell = sheet.createRow(1).createCell(0);
      cell.setCellValue(45352.0 + 10 / 24.0); // 01/03/2024 10:00 as Excel stores it
      // Without a date format the cell would be a plain number. This style makes it a date cell.
      cell.setCellStyle(workbook.createCellStyle());
      cell.getCellStyle().setDataFormat(workbook.createDataFormat().getFormat("dd/mm/yy hh:mm"));
      // A null error list is passed here because this sheet has no blank cells.
      List<Shift> rows = new ArrayList<>(GenericReportReaderImpl.read(sheet, Shift.class, null));
      // 10:00 at +5:30 is 04:30 UTC. Comparing millis avoids depending on the zone of the DateTime
      // that is read back.
      assertEquals(new DateTime(2024, 3, 1, 10, 0, DateTimeZone.forOffsetHoursMinutes(5, 30)).getMillis(),
          rows.get(0).getStart().getMillis());
    } finally {
      TimeZone.setDefault(serverZone);
    }
  }

  /** Upload sheets in the report layout read back into objects; blank cells are reported. */
  @Test
  public void readsWhatTheGeneratorWrites() throws Exception {
    Row first = new Row();
    first.setPilotCode("P1");
    first.setAmount(new BigDecimal("1250.5"));
    first.setDutyId(42L);
    // The second row never sets a duty id, so its dutyId cell is blank and produces the one
    // expected error.
    Row second = new Row();
    second.setPilotCode("P2");
    second.setAmount(new BigDecimal("10"));
    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
      Sheet sheet = workbook.createSheet();
      GenericReportGeneratorImpl.write(sheet, Row.class, Arrays.asList(first, second));
      List<ExcelReadErrorWrapper> errors = new ArrayList<>();
      List<Row> rows = new ArrayList<>(GenericReportReaderImpl.read(sheet, Row.class, errors));
      assertEquals(2, rows.size());
      assertEquals("P1", rows.get(0).getPilotCode());
      // compareTo is used because BigDecimal.equals also compares scale, which may not survive the
      // trip through the sheet.
      assertEquals(0, new BigDecimal("1250.5").compareTo(rows.get(0).getAmount()));
      assertEquals(Long.valueOf(42L), rows.get(0).getDutyId());
      assertEquals(1, errors.size());
      assertEquals("dutyId", errors.get(0).getColumnTitle());
    }
  }
}
