/*
 * Reads spreadsheet rows into objects or into header-keyed string maps, and writes reports to
 * timestamped .xlsx files under /tmp. readFromSheet passes the sheet to GenericReportReaderImpl,
 * then cleans and filters what it returns. writeToFile builds a workbook through
 * GenericReportGeneratorImpl and saves it, and getBytesFromWorkBook saves, reads back and deletes
 * the file. getData relies on getHeaders and getRowCount, and cellToString changes each cell it
 * reads to string type, so reading alters the workbook in memory.
 */
package com.dortavik.prime.tracking.pilot.common.util.excel;

import com.dortavik.prime.tracking.pilot.common.annotations.NoSpaceString;
import com.dortavik.prime.tracking.pilot.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ExcelUtils {

  private static final Logger log = LoggerFactory.getLogger(ExcelUtils.class);

  private static final String REPORT_BASE_DIR = "/tmp/";

  private ExcelUtils() {

  }

  // Uses the named sheet, or the first sheet when sheetName is null; IllegalAccessException comes
  // from the reflective field reads and writes below.
  public static <T> List<T> readFromSheet(Workbook wb, String sheetName, Class<T> clazz)
      throws IllegalAccessException {
    Sheet sh = null;
    if (null != sheetName) {
      sh = wb.getSheet(sheetName);
    } else {
      sh = wb.getSheetAt(0);
    }

    final Collection<T> c = GenericReportReaderImpl.read(sh, clazz, null);

    List<T> cList = new ArrayList(c);

    int emptyObject = 0;
    if (cList != null) {
      Iterator<T> it = cList.iterator();
      while (it.hasNext()) {
        T obj = it.next();
        boolean hasNonNull = false;
        // Only fields declared on the object's own class are checked, so inherited fields are
        // neither stripped nor counted toward hasNonNull.
        for (Field field : obj.getClass().getDeclaredFields()) {
          field.setAccessible(true);
          if (field.isAnnotationPresent(NoSpaceString.class) && field.getType() == String.class) {
            String value = (String) field.get(obj);
            if (value != null) {
              // Removes every space character, not just leading and trailing ones, so "AB 12 C"
              // becomes "AB12C"; tabs and other whitespace are kept.
              field.set(obj, value.replaceAll(" ", ""));
            }
          }
          // Checked after stripping, so an empty string still counts as a value and keeps the row.
          if (field.get(obj) != null) {
            hasNonNull = true;
          }
        }

        // An object whose declared fields are all null is treated as a blank row and removed
        // through the iterator, which avoids ConcurrentModificationException.
        if (!hasNonNull) {
          emptyObject++;
          it.remove();
        }

      }
    }

    log.info("Returning {} instances of {} after rejecting {} empty row", cList.size(), clazz.getSimpleName(),
        emptyObject);

    return cList;
  }

  // Returns the full path written, e.g. "report" becomes "/tmp/report" followed by a
  // dd_MMM_HH_mm_ss timestamp in +5:30 time and ".xlsx"; callers need this path to find the file.
  public static String writeToFile(SXSSFWorkbook wb, String fileName) throws IOException {
    fileName = REPORT_BASE_DIR + fileName;

    DateTime now = new DateTime(DateTimeZone.forOffsetHoursMinutes(5, 30));
    DateTimeFormatter dateAndTimeFormatter = DateTimeFormat.forPattern("dd_MMM_HH_mm_ss");
    String time = dateAndTimeFormatter.print(now);

    fileName = fileName + time;

    if (!fileName.endsWith(".xlsx")) {
      fileName += ".xlsx";
    }
    FileOutputStream fileOutputStream = new FileOutputStream(fileName);
    try {
      wb.write(fileOutputStream);
    } finally {
      // Closing in finally releases the file handle even when writing fails, while the exception
      // still propagates.
      fileOutputStream.close();
    }

    return fileName;
  }

  public static <T> String writeToFile(Class<T> schemaClass, Collection<T> objects, String fileName)
      throws IOException {
    final SXSSFWorkbook wb = new SXSSFWorkbook();
    // All rows go into a single sheet named "t1".
    GenericReportGeneratorImpl.write(wb.createSheet("t1"), schemaClass, objects);
    return writeToFile(wb, fileName);
  }

  public static String cellToString(Cell cell) {
    // Converts the cell to string type in place, so a numeric cell is read as text and stays a
    // string cell afterwards.
    cell.setCellType(Cell.CELL_TYPE_STRING);
    return cell.getStringCellValue();
  }

  public static int getRowCount(Sheet sheet) {
    // getLastRowNum is zero-based, so a sheet with rows 0 to 4 yields 5.
    return sheet.getLastRowNum() + 1;
  }

  public static int getColumnCount(Sheet sheet) {
    // getLastCellNum is already one past the last cell index of header row 0, so no adjustment is
    // needed; row 0 must exist.
    return sheet.getRow(0).getLastCellNum();
  }

  /**
   * Headers map of sheet.
   *
   * @param sheet
   *     Sheet
   * @return headers
   */
  public static HashMap<String, Integer> getHeaders(Sheet sheet) {
    int totalColumns = ExcelUtils.getColumnCount(sheet);
    HashMap<String, Integer> colMapByName = new HashMap<>();
    // Maps each header text in row 0 to its column index; absent cells are skipped and a repeated
    // title keeps the later column's index.
    if (sheet.getRow(0).cellIterator().hasNext()) {
      for (int j = 0; j < totalColumns; j++) {
        Cell cell = sheet.getRow(0).getCell(j);
        if (cell != null) {
          colMapByName.put(cellToString(cell), j);
        }
      }
    }
    return colMapByName;
  }

  /**
   * Gets data from sheet.
   *
   * @param sheet
   *     Sheet
   * @return data
   */
  public static List<HashMap<String, String>> getData(Sheet sheet) {
    int totalRows = ExcelUtils.getRowCount(sheet);
    HashMap<String, Integer> headers = ExcelUtils.getHeaders(sheet);

    List<HashMap<String, String>> data = new ArrayList<>();

    Row row = null;
    Cell cell = null;

    // Starts at 1 to skip the header row; a missing row or cell gives "" for that header, so blank
    // rows still produce a map.
    for (int i = 1; i < totalRows; i++) {
      row = sheet.getRow(i);
      HashMap<String, String> rowMap = new HashMap<String, String>();
      for (Map.Entry<String, Integer> colData : headers.entrySet()) {
        cell = row == null ? null : row.getCell(colData.getValue());
        rowMap.put(colData.getKey(), cell == null ? "" : cellToString(cell));
      }
      data.add(rowMap);
    }
    return data;
  }

  public static String preventTextToNumberConversion(String text) {
    if (text != null) {
      // Prepends an apostrophe, e.g. "007" becomes "'007"; null is returned unchanged.
      text = "'" + text;
    }
    return text;
  }

  // Writes the workbook to a file, reads it back and deletes it in finally; on any exception the
  // stack trace is printed and an empty array is returned.
  public static byte[] getBytesFromWorkBook(SXSSFWorkbook wb, String fileName) {
    byte[] bytes = new byte[0];
    try {
      fileName = writeToFile(wb, fileName);
      File file = new File(fileName);
      bytes = Files.readAllBytes(file.toPath());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      FileUtils.deleteFile(fileName);
    }
    return bytes;
  }
}
