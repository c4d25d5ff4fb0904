/*
 * Reads one named sheet of an uploaded workbook and turns its rows into a list of payout DTOs,
 * with one method each for the pilot_payout, advance, fuel and km_details sheets plus a generic
 * method where the caller names the sheet and DTO type. Every method runs the same pipeline: the
 * util service builds the workbook, the sheet is looked up, the raw layout is checked, empty rows
 * and columns are stripped, the header is validated against the mandatory columns and DTO class, a
 * 10000-row cap is applied, and GenericReportReaderImpl maps the rows. Each call parses the upload
 * afresh, and the only shared state is the injected util service. Every rejection is raised as a
 * PrimeException carrying a message meant for the uploader.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.AdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.DistanceCoveredDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.FuelDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.payout.impl.PilotPayoutUtilServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.ExcelUploadService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelReadErrorWrapper;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportReaderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ExcelUploadServiceImpl implements ExcelUploadService {

  /**
   * Supplies the workbook conversion, empty row and column removal, and header validation that
   * every method here depends on.
   */
  private final PilotPayoutUtilServiceImpl pilotPayoutUtilService;

  @Override
  public List<PilotDetailDto> convertToUploadPilotDetailTransactionFromInputFile(
      MultipartFile inputFile,List<String> mandatoryColumns
  ) throws Exception {
    // The workbook is built from the whole upload on every call, so each method reads the file on
    // its own and the methods can be called in any order.
    Workbook workbook = pilotPayoutUtilService.convertFileToWorkbook(new ArrayList<>(),inputFile,false);
    Sheet sheet = workbook.getSheet("pilot_payout");
    if(Objects.isNull(sheet))
      throw new PrimeException("Please use the proper template for uploading payout. Sheet 1 does not exist.");
    // getLastRowNum is zero-based, so a value of 0 means the sheet holds at most the header at row
    // 0; at least one data row is required. Only this method enforces that minimum.
    if(sheet.getLastRowNum()<1)
      throw new PrimeException("No rows in Sheet 1 (pilot_payout)");
    // The bound is inclusive because getLastRowNum is an index. getRow returns null for a row that
    // was never created, so a blank gap anywhere before the last used row rejects the upload
    // before the cleanup step could remove it.
    for(int i=0; i<=sheet.getLastRowNum(); i++){
      if(Objects.isNull(sheet.getRow(i)))
        throw new PrimeException("Error in Sheet 1 (pilot_payout), please remove everything apart from the mandatory rows");
      // getLastCellNum is the last cell index plus one. For example, a row filled from column A to
      // F gives 6, so with a limit of 5 for this sheet that row fails and its index is logged.
      if(sheet.getRow(i).getLastCellNum()>Constants.excelSheetNumberNameMap.get("pilot_payout"))
      {
        log.error("Error in row number : {}",i);
        throw new PrimeException("Error in Sheet 1 (pilot_payout), please remove everything apart from the mandatory columns");
      }
    }
    // Cleanup runs only after the raw layout checks, which need the unmodified rows. The returned
    // sheet replaces the reference for every later step.
    sheet=pilotPayoutUtilService.removeEmptyRowsAndColumnsFromExcelFile(sheet);
    if(!pilotPayoutUtilService.isFileFormatValid(sheet,mandatoryColumns,PilotDetailDto.class))
      throw new PrimeException("Invalid file format for pilot_payout");
    List<ExcelReadErrorWrapper> errorList=new ArrayList<>();
    log.info("sheet lastrownum: {}",sheet.getLastRowNum());
    // The cap is checked after cleanup, so trailing empty rows do not count. Because the index is
    // zero-based, a header plus 10000 data rows (index 10000) still passes.
    if(sheet.getLastRowNum()>10000)
      throw new PrimeException("Excel size limit is less than or equals to 10000");
    // Date cells are parsed with a two-digit year, an abbreviated month name and 24-hour time, and
    // time-only cells with HH:mm:ss. Row-level problems go into errorList rather than being
    // thrown.
    Collection<PilotDetailDto> collection = GenericReportReaderImpl.read(
        sheet,
        PilotDetailDto.class,
        "dd-MMM-yy HH:mm:ss",
        "HH:mm:ss",
        errorList);
    // The reader returns a Collection, so it is copied into an ArrayList to match the List return
    // type.
    return new ArrayList<>(collection);
  }

  @Override
  public List<AdvanceSummaryDetailDto> convertToUploadAdvanceSummaryDetailTransactionFromInputFile(
      MultipartFile inputFile, List<String> mandatoryColumns
      ) throws Exception {
    Workbook workbook = pilotPayoutUtilService.convertFileToWorkbook(new ArrayList<>(), inputFile,false);
    Sheet sheet = workbook.getSheet("advance");
    if(Objects.isNull(sheet))
      throw new PrimeException("Please use the proper template for uploading payout. Sheet 2 does not exist.");
    // This method has no minimum-row check like the pilot_payout method, so a sheet holding only a
    // header reaches format validation.
    for(int i=0; i<=sheet.getLastRowNum(); i++){
      if(Objects.isNull(sheet.getRow(i)))
        throw new PrimeException("Error in Sheet 2 (advance), please remove everything apart from the mandatory rows");
      // The column limit is looked up under the "advance" key, which must match the sheet name
      // used above.
      if(sheet.getRow(i).getLastCellNum()>Constants.excelSheetNumberNameMap.get("advance"))
      {
        log.error("Error in row number : {}",i);
        throw new PrimeException("Error in Sheet 2 (advance), please remove everything apart from the mandatory columns");
      }
    }
    sheet=pilotPayoutUtilService.removeEmptyRowsAndColumnsFromExcelFile(sheet);
    if(!pilotPayoutUtilService.isFileFormatValid(sheet,mandatoryColumns,AdvanceSummaryDetailDto.class))
      throw new PrimeException("Invalid file format for advance_summary");
    List<ExcelReadErrorWrapper> errorList=new ArrayList<>();
    log.info("sheet lastrownum: {}",sheet.getLastRowNum());
    if(sheet.getLastRowNum()>10000)
      throw new PrimeException("Excel size limit is less than or equals to 10000");

    Collection<AdvanceSummaryDetailDto> collection = GenericReportReaderImpl.read(
        sheet,
        AdvanceSummaryDetailDto.class,
        "dd-MMM-yy HH:mm:ss",
        "HH:mm:ss",
        errorList);
    return new ArrayList<>(collection);
  }

  @Override
  public List<FuelDetailDto> convertToUploadFuelDetailTransactionFromInputFile(
      MultipartFile inputFile, List<String> mandatoryColumns
      ) throws Exception {
    Workbook workbook = pilotPayoutUtilService.convertFileToWorkbook(new ArrayList<>(), inputFile,false);
    Sheet sheet = workbook.getSheet("fuel");
    if(Objects.isNull(sheet))
      throw new PrimeException("Please use the proper template for uploading payout. Sheet 3 does not exist.");
    for(int i=0; i<=sheet.getLastRowNum(); i++){
      if(Objects.isNull(sheet.getRow(i)))
        throw new PrimeException("Error in Sheet 3 (fuel), please remove everything apart from the mandatory rows");
      // The limit comes from the "fuel" entry of the same map, so each sheet can allow a different
      // width.
      if(sheet.getRow(i).getLastCellNum()>Constants.excelSheetNumberNameMap.get("fuel"))
      {
        log.error("Error in row number : {}",i);
        throw new PrimeException("Error in Sheet 3 (fuel), please remove everything apart from the mandatory columns");
      }
    }
    sheet=pilotPayoutUtilService.removeEmptyRowsAndColumnsFromExcelFile(sheet);
    if(!pilotPayoutUtilService.isFileFormatValid(sheet,mandatoryColumns,FuelDetailDto.class))
      throw new PrimeException("Invalid file format for advance_summary");
    List<ExcelReadErrorWrapper> errorList=new ArrayList<>();
    log.info("sheet lastrownum: {}",sheet.getLastRowNum());
    if(sheet.getLastRowNum()>10000)
      throw new PrimeException("Excel size limit is less than or equals to 10000");
    Collection<FuelDetailDto> collection = GenericReportReaderImpl.read(
        sheet,
        FuelDetailDto.class,
        "dd-MMM-yy HH:mm:ss",
        "HH:mm:ss",
        errorList);
    return new ArrayList<>(collection);
  }

  @Override
  public List<DistanceCoveredDetailDto> convertToDistanceCoveredDetailTransactionFromInputFile(
      MultipartFile inputFile, List<String> mandatoryColumns
      ) throws Exception {
    Workbook workbook = pilotPayoutUtilService.convertFileToWorkbook(new ArrayList<>(), inputFile,false);
    Sheet sheet = workbook.getSheet("km_details");
    if(Objects.isNull(sheet))
      throw new PrimeException("Please use the proper template for uploading payout. Sheet 4 does not exist");
    for(int i=0; i<=sheet.getLastRowNum(); i++){
      if(Objects.isNull(sheet.getRow(i)))
        throw new PrimeException("Error in Sheet 4 (km_details), please remove everything apart from the mandatory rows");
      // Same one-based width rule as the other sheets, using the "km_details" limit.
      if(sheet.getRow(i).getLastCellNum()>Constants.excelSheetNumberNameMap.get("km_details"))
      {
        log.error("Error in row number : {}",i);
        throw new PrimeException("Error in Sheet 4 (km_details), please remove everything apart from the mandatory columns");
      }
    }
    sheet=pilotPayoutUtilService.removeEmptyRowsAndColumnsFromExcelFile(sheet);
    if(!pilotPayoutUtilService.isFileFormatValid(sheet,mandatoryColumns,DistanceCoveredDetailDto.class))
      throw new PrimeException("Invalid file format for advance_summary");
    List<ExcelReadErrorWrapper> errorList=new ArrayList<>();
    log.info("sheet lastrownum: {}",sheet.getLastRowNum());
    if(sheet.getLastRowNum()>10000)
      throw new PrimeException("Excel size limit is less than or equals to 10000");
    Collection<DistanceCoveredDetailDto> collection = GenericReportReaderImpl.read(
        sheet,
        DistanceCoveredDetailDto.class,
        "dd-MMM-yy HH:mm:ss",
        "HH:mm:ss",
        errorList);
    return new ArrayList<>(collection);
  }

  /**
   * Generic variant where the caller picks the sheet and the DTO type. It applies no null-row
   * check and no column-count check; only the null-sheet check, the format check and the
   * 10000-row limit remain.
   */
  @Override
  public <T> Collection<T> convertToDistanceCoveredDetailTransactionFromInputFile_2(
      Class<T> dtoClass, MultipartFile inputFile, List<String> mandatoryColumns, String sheetName
      ) throws Exception {
    Workbook workbook = pilotPayoutUtilService.convertFileToWorkbook(new ArrayList<>(), inputFile,false);
    Sheet sheet = workbook.getSheet(sheetName);
    if(Objects.isNull(sheet))
      throw new PrimeException("Please use the proper template for uploading payout. Sheet " + sheetName + " does not exist.");
    // Because no per-row checks run first, blank gaps and extra columns reach cleanup and then
    // format validation instead of being rejected outright.
    sheet = pilotPayoutUtilService.removeEmptyRowsAndColumnsFromExcelFile(sheet);

    if(!pilotPayoutUtilService.isFileFormatValid(sheet,mandatoryColumns,dtoClass))
      throw new PrimeException("Invalid file format for advance_summary");
    List<ExcelReadErrorWrapper> errorList=new ArrayList<>();
    log.info("sheet lastrownum: {}",sheet.getLastRowNum());
    if(sheet.getLastRowNum()>10000)
      throw new PrimeException("Excel size limit is less than or equals to 10000");

    Collection<T> collection = GenericReportReaderImpl.read(
        sheet,
        dtoClass,
        "dd-MMM-yy HH:mm:ss",
        "HH:mm:ss",
        errorList);
    // The result is still copied into an ArrayList even though the declared type is Collection, so
    // callers get a list ordered as the reader returned it.
    return new ArrayList<>(collection);
  }

}
