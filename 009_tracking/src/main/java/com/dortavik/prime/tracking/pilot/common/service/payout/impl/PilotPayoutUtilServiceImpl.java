/*
 * Turns uploaded spreadsheets into lists of upload DTOs, and lists of DTOs into xlsx report bytes.
 * Each upload path first opens the file with convertFileToWorkbook, which can also check for
 * mandatory header columns, then hands the workbook to readFirstSheet. readFirstSheet owns and
 * closes that workbook: it drops blank rows and columns from the first sheet, renames header
 * titles to field names, converts date cells of Long fields to epoch millis, then calls
 * GenericReportReaderImpl. All header checks go through normalize, so they agree on which field a
 * title names.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.MedianTatUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.BankingTransactionUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotVehicleMappingUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.policy.NomineeDetailsUploadDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelReadErrorWrapper;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportGeneratorImpl;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportReaderImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.LocalDateTime;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel helpers of the payout uploads and reports. An upload's first sheet has a header row and
 * one record per later row; a header title names a field of the upload DTO, matched ignoring case,
 * spaces and underscores ("Pilot Code", "PilotCode" and "pilotCode" all name pilotCode). Cells that
 * cannot be read leave the field null and are logged; the callers validate the records.
 */
@Slf4j
@Service
public class PilotPayoutUtilServiceImpl<T> implements PilotPayoutUtilService<T> {

  /**
   * One formatter is shared by every method here. Reading each cell as its displayed text lets
   * titles and blank checks treat numbers, dates and strings alike, and treat whitespace-only
   * cells as empty.
   */
  private final DataFormatter dataFormatter = new DataFormatter();

  @Override
  public byte[] generateReport(List<T> dtos, Class<T> classType, String[] headers) throws IOException {
    // The workbook is written into the stream before the bytes are taken, and both resources close
    // whether the method returns or throws.
    try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      Sheet sheet = workbook.createSheet();
      GenericReportGeneratorImpl.write(sheet, classType, dtos);
      // The given titles replace the field names of the header row, in column order.
      Row header = sheet.getRow(0);
      // With null titles or no row 0, the header keeps what the generator wrote. Extra titles are
      // ignored, and when there are fewer titles than cells, the remaining cells keep their field
      // names.
      if (headers != null && header != null) {
        int i = 0;
        // The row iterator visits only cells that exist, so headers[i] lands on the i-th existing
        // cell; that is column i only while the header has no gaps.
        for (Cell cell : header) {
          if (i < headers.length) {
            cell.setCellValue(headers[i++]);
          }
        }
      }
      workbook.write(out);
      return out.toByteArray();
    }
  }

  @Override
  public List<PilotPayoutUploadDto> convertToUploadComponentsFromInputFile(MultipartFile file) throws Exception {
    return readFirstSheet(convertFileToWorkbook(new ArrayList<>(), file, false), PilotPayoutUploadDto.class);
  }

  @Override
  public List<MedianTatUploadDto> convertToMedianTatUploadComponents(MultipartFile file) throws Exception {
    return readFirstSheet(convertFileToWorkbook(new ArrayList<>(), file, false), MedianTatUploadDto.class);
  }

  @Override
  public List<NomineeDetailsUploadDto> convertToNomineeDetailsUploadComponents(MultipartFile file) throws Exception {
    return readFirstSheet(convertFileToWorkbook(new ArrayList<>(), file, false), NomineeDetailsUploadDto.class);
  }

  @Override
  public List<BankingTransactionUploadDto> convertToUploadTransactionFromInputFile(MultipartFile file,
      List<String> mandatoryColumns) throws Exception {
    // The mandatory columns are checked on the raw sheet, before blank rows are removed, so they
    // must sit in the first defined row.
    return readFirstSheet(convertFileToWorkbook(mandatoryColumns, file, true), BankingTransactionUploadDto.class);
  }

  @Override
  public List<PilotVehicleMappingUploadDto> convertToUploadTransactionFromInputFileAndMandatoryColumns(
      MultipartFile file, List<String> mandatoryColumns) throws Exception {
    return readFirstSheet(convertFileToWorkbook(mandatoryColumns, file, true), PilotVehicleMappingUploadDto.class);
  }

  /**
   * Reads the upload into a workbook. With the check on, the first sheet's header row must hold
   * every given column (titles compared ignoring case, spaces and underscores).
   */
  @Override
  public Workbook convertFileToWorkbook(List<String> columns, MultipartFile file, Boolean mandatoryColumnCheck)
      throws Exception {
    Workbook workbook;
    try (InputStream in = file.getInputStream()) {
      workbook = WorkbookFactory.create(in);
    }
    // A null flag counts as off. A null column list makes the loop throw a NullPointerException,
    // which the catch below still handles.
    if (Boolean.TRUE.equals(mandatoryColumnCheck)) {
      try {
        Sheet sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
        List<String> titles = headerTitles(sheet);
        for (String column : columns) {
          // Example: column pilot_code matches header Pilot Code, since both normalize to
          // pilotcode. The first missing column in list order is the one reported.
          if (titles.stream().noneMatch(t -> normalize(t).equals(normalize(column)))) {
            throw new PrimeException("Mandatory column " + column + " is missing in the uploaded file");
          }
        }
      } catch (Exception e) {
        // On failure the caller never receives the workbook, so it is closed here before the same
        // exception is rethrown.
        workbook.close();
        throw e;
      }
    }
    return workbook;
  }

  /**
   * Drops the rows without any value (later rows move up) and the columns without any value
   * (later columns move left), so the sheet holds only its filled block.
   */
  @Override
  public Sheet removeEmptyRowsAndColumnsFromExcelFile(Sheet sheetView) throws Exception {
    // Walking from the bottom up means the rows a shift moves up were already checked, so none is
    // skipped. Example: header at 0, blank row 1, data at 2: row 1 is removed and the data moves
    // to 1. Missing rows count as blank, and the shift closes their gap.
    for (int r = sheetView.getLastRowNum(); r >= sheetView.getFirstRowNum(); r--) {
      Row row = sheetView.getRow(r);
      if (row == null || isBlank(row)) {
        if (row != null) {
          sheetView.removeRow(row);
        }
        if (r < sheetView.getLastRowNum()) {
          sheetView.shiftRows(r + 1, sheetView.getLastRowNum(), -1);
        }
      }
    }
    int lastColumn = 0;
    for (Row row : sheetView) {
      lastColumn = Math.max(lastColumn, row.getLastCellNum());
    }
    // Columns go right to left so that columns not yet checked keep their index. Example: Code in
    // A, nothing in B, Amount in C: B is blank, so C moves to B. A column holding only a header
    // title is kept.
    for (int c = lastColumn - 1; c >= 0; c--) {
      if (isBlankColumn(sheetView, c)) {
        for (Row row : sheetView) {
          shiftCellsLeft(row, c);
        }
      }
    }
    return sheetView;
  }

  /** The header row is present and each of its titles names a field of classType. */
  @Override
  public <T> Boolean isFileFormatValid(Sheet sheetView, Class<T> classType) throws Exception {
    List<String> titles = headerTitles(sheetView);
    if (titles.isEmpty()) {
      return false;
    }
    // Each title must name a field declared by classType itself; inherited fields are not
    // searched. The first unknown title is logged and fails the check; for example, Remarks fails
    // when the class has no remarks field.
    for (String title : titles) {
      if (fieldFor(title, classType) == null) {
        log.info("Column {} is not a field of {}", title, classType.getSimpleName());
        return false;
      }
    }
    return true;
  }

  /** As {@link #isFileFormatValid(Sheet, Class)}, and every mandatory column is present. */
  public <T> Boolean isFileFormatValid(Sheet sheetView, List<String> mandatoryColumns, Class<T> classType)
      throws Exception {
    // Mandatory columns are checked first, so a missing one is reported even when another title is
    // unknown. An empty list leaves only the field check.
    List<String> titles = headerTitles(sheetView);
    for (String column : mandatoryColumns) {
      if (titles.stream().noneMatch(t -> normalize(t).equals(normalize(column)))) {
        log.info("Mandatory column {} is missing", column);
        return false;
      }
    }
    return isFileFormatValid(sheetView, classType);
  }

  private <D> List<D> readFirstSheet(Workbook workbook, Class<D> dtoClass) throws Exception {
    // The workbook is closed here in every case, including an empty workbook or a failed read. The
    // sheet edits below are made only in memory.
    try (Workbook source = workbook) {
      if (source.getNumberOfSheets() == 0) {
        throw new PrimeException("The uploaded file has no sheet");
      }
      // Blank rows are removed first so that the header becomes the first defined row.
      // prepareSheet and the reader then see one compact block.
      Sheet sheet = removeEmptyRowsAndColumnsFromExcelFile(source.getSheetAt(0));
      prepareSheet(sheet, dtoClass);
      List<ExcelReadErrorWrapper> errors = new ArrayList<>();
      // Read problems collected in errors are only logged at info level; the list still holds
      // every record the reader produced.
      List<D> result = new ArrayList<>(GenericReportReaderImpl.read(sheet, dtoClass, errors));
      errors.forEach(e -> log.info("Column {} not read for {}: {}", e.getColumnTitle(), e.getObject(),
          e.getTh() != null ? e.getTh().getMessage() : ""));
      return result;
    }
  }

  /**
   * Writes the field name into each header cell whose title names a field, and turns date cells
   * of Long fields into epoch millis, so the reader can fill the DTO.
   */
  private void prepareSheet(Sheet sheet, Class<?> dtoClass) {
    // A sheet without a header row is left as it is. Titles that name no field keep their text.
    Row header = sheet.getRow(sheet.getFirstRowNum());
    if (header == null) {
      return;
    }
    for (Cell cell : header) {
      Field field = fieldFor(dataFormatter.formatCellValue(cell), dtoClass);
      if (field == null) {
        continue;
      }
      cell.setCellValue(field.getName());
      if (field.getType() == Long.class || field.getType() == long.class) {
        for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
          Row row = sheet.getRow(r);
          Cell value = row == null ? null : row.getCell(cell.getColumnIndex());
          // getDateCellValue builds a Date in the JVM's zone, and fromDateFields reads its
          // wall-clock fields back, so the time shown in the sheet is kept and then placed in
          // TimeUtilsPrime.INDIAN_TIME_ZONE. For example, a cell showing 10:00 becomes the millis
          // of 10:00 in that zone, whatever the server's zone. Such millis lie far below 2^53, so
          // the double holds them exactly.
          if (value != null && value.getCellTypeEnum() == CellType.NUMERIC && DateUtil.isCellDateFormatted(value)) {
            value.setCellValue((double) LocalDateTime.fromDateFields(value.getDateCellValue())
                .toDateTime(TimeUtilsPrime.INDIAN_TIME_ZONE).getMillis());
          }
        }
      }
    }
  }

  /**
   * Blank titles are dropped, so list positions do not match column indexes; the list serves only
   * for membership checks. A null sheet or a missing first row gives an empty list.
   */
  private List<String> headerTitles(Sheet sheet) {
    List<String> titles = new ArrayList<>();
    Row header = sheet == null ? null : sheet.getRow(sheet.getFirstRowNum());
    if (header == null) {
      return Collections.emptyList();
    }
    for (Cell cell : header) {
      String title = dataFormatter.formatCellValue(cell).trim();
      if (!title.isEmpty()) {
        titles.add(title);
      }
    }
    return titles;
  }

  /**
   * Returns the first declared field whose normalized name equals the normalized title, or null if
   * none does. Synthetic fields are skipped and superclass fields are never looked at.
   */
  private static Field fieldFor(String title, Class<?> dtoClass) {
    for (Field field : dtoClass.getDeclaredFields()) {
      if (!field.isSynthetic() && normalize(field.getName()).equals(normalize(title))) {
        return field;
      }
    }
    return null;
  }

  /**
   * A null title becomes empty. Removing whitespace and underscores and lowering case turns both
   * Pilot_Code and pilot code into pilotcode.
   */
  private static String normalize(String title) {
    return Objects.toString(title, "").replaceAll("[\\s_]", "").toLowerCase();
  }

  private boolean isBlank(Row row) {
    for (Cell cell : row) {
      if (!dataFormatter.formatCellValue(cell).trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  private boolean isBlankColumn(Sheet sheet, int column) {
    for (Row row : sheet) {
      Cell cell = row.getCell(column);
      if (cell != null && !dataFormatter.formatCellValue(cell).trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /** Moves the cells right of column one place left, dropping the cell at column. */
  private static void shiftCellsLeft(Row row, int column) {
    int last = row.getLastCellNum();
    // Each cell takes its right neighbour's value; where the neighbour is missing, the cell is
    // removed, so gaps stay where they were.
    for (int c = column; c < last - 1; c++) {
      Cell target = row.getCell(c);
      Cell source = row.getCell(c + 1);
      if (source == null) {
        if (target != null) {
          row.removeCell(target);
        }
        continue;
      }
      if (target == null) {
        target = row.createCell(c);
      }
      copyCell(source, target);
    }
    // The rightmost cell is now a duplicate and is removed. Example: cells 0, 1 and 2 with column
    // 1: cell 2 is copied into 1, then removed. A row with no cells (last is -1), or one ending
    // left of column, is untouched.
    Cell lastCell = last > 0 ? row.getCell(last - 1) : null;
    if (lastCell != null && last - 1 >= column) {
      row.removeCell(lastCell);
    }
  }

  private static void copyCell(Cell source, Cell target) {
    // Only the style and the value move. The target is blanked first so that its old value and
    // type do not survive a change of type.
    target.setCellStyle(source.getCellStyle());
    target.setCellType(CellType.BLANK);
    switch (source.getCellTypeEnum()) {
      case NUMERIC:
        target.setCellValue(source.getNumericCellValue());
        break;
      case BOOLEAN:
        target.setCellValue(source.getBooleanCellValue());
        break;
      // A formula is copied as its cached result, not as a formula; a cached error result, like a
      // blank or error cell, leaves the target blank.
      case FORMULA:
        if (source.getCachedFormulaResultTypeEnum() == CellType.NUMERIC) {
          target.setCellValue(source.getNumericCellValue());
        } else if (source.getCachedFormulaResultTypeEnum() == CellType.BOOLEAN) {
          target.setCellValue(source.getBooleanCellValue());
        } else if (source.getCachedFormulaResultTypeEnum() == CellType.STRING) {
          target.setCellValue(source.getStringCellValue());
        }
        break;
      case STRING:
        target.setCellValue(source.getStringCellValue());
        break;
      default:
        target.setCellType(CellType.BLANK);
        break;
    }
  }
}
