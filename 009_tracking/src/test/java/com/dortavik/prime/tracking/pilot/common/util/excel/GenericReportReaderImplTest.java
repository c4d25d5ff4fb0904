package com.dortavik.prime.tracking.pilot.common.util.excel;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class GenericReportReaderImplTest {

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

  /** Upload sheets in the report layout read back into objects; blank cells are reported. */
  @Test
  public void readsWhatTheGeneratorWrites() throws Exception {
    Row first = new Row();
    first.setPilotCode("P1");
    first.setAmount(new BigDecimal("1250.5"));
    first.setDutyId(42L);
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
      assertEquals(0, new BigDecimal("1250.5").compareTo(rows.get(0).getAmount()));
      assertEquals(Long.valueOf(42L), rows.get(0).getDutyId());
      assertEquals(1, errors.size());
      assertEquals("dutyId", errors.get(0).getColumnTitle());
    }
  }
}
