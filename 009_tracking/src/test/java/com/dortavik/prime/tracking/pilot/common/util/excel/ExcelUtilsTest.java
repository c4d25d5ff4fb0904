/*
 * Builds an in-memory workbook and reads it with ExcelUtils.getData, which keys each data row's
 * cells by the header texts in row 0.
 */
package com.dortavik.prime.tracking.pilot.common.util.excel;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelUtilsTest {

  /** An upload sheet with an empty cell and an empty row is read, not failed as a whole. */
  @Test
  public void blankCellAndBlankRowReadAsEmptyText() throws Exception {
    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
      Sheet sheet = workbook.createSheet();
      Row header = sheet.createRow(0);
      header.createCell(0).setCellValue("text");
      header.createCell(1).setCellValue("hi");
      sheet.createRow(1).createCell(0).setCellValue("Hello");
      // Row 2 is never created, yet three maps come back, so the gap is read as a row of empty
      // text.
      sheet.createRow(3).createCell(0).setCellValue("Bye");

      List<HashMap<String, String>> data = ExcelUtils.getData(sheet);

      assertEquals(3, data.size());
      assertEquals("Hello", data.get(0).get("text"));
      // The cell under "hi" in row 1 was never created and reads as an empty string, not null.
      assertEquals("", data.get(0).get("hi"));
      assertEquals("", data.get(1).get("text"));
      assertEquals("Bye", data.get(2).get("text"));
    }
  }
}
