/*
 * Turns uploaded spreadsheets into typed DTO lists and turns DTO lists back into report bytes,
 * using Apache POI Workbook and Sheet types and Spring MultipartFile uploads. Each converter reads
 * one MultipartFile and returns a list of one fixed DTO kind. Helpers cover turning a file into a
 * Workbook against a column list, trimming empty rows and columns from a Sheet, and checking a
 * sheet's format.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.MedianTatUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.BankingTransactionUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotVehicleMappingUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.policy.NomineeDetailsUploadDto;

import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.web.multipart.MultipartFile;

/**
 * T is the DTO type for generateReport; the converters return fixed DTO types whatever T is.
 */
public interface PilotPayoutUtilService<T> {
  /**
   * Returns the report as raw bytes built from the caller's headers array and DTO list, and
   * declares IOException.
   */
  byte[] generateReport(List<T> dtos, Class<T> classType, String[] headers) throws IOException;

  List<PilotPayoutUploadDto> convertToUploadComponentsFromInputFile(MultipartFile file) throws Exception;

  List<MedianTatUploadDto> convertToMedianTatUploadComponents(MultipartFile file) throws Exception;

  List<NomineeDetailsUploadDto> convertToNomineeDetailsUploadComponents(MultipartFile file) throws Exception;

  /**
   * This converter and the next one also take a list of mandatory column names alongside the file.
   */
  List<BankingTransactionUploadDto> convertToUploadTransactionFromInputFile(MultipartFile file, List<String> mandatoryColumns)
      throws Exception;

  List<PilotVehicleMappingUploadDto> convertToUploadTransactionFromInputFileAndMandatoryColumns(MultipartFile file,
      List<String> mandatoryColumns) throws Exception;

  /**
   * mandatoryColumnCheck is a boxed Boolean, so callers can pass null.
   */
  Workbook convertFileToWorkbook(List<String> columns, MultipartFile file, Boolean mandatoryColumnCheck) throws Exception;

  /**
   * Returns a Sheet, so callers should use the returned value rather than assume the argument
   * changed in place.
   */
  Sheet removeEmptyRowsAndColumnsFromExcelFile(Sheet sheetView) throws Exception;

  <T> Boolean isFileFormatValid(Sheet sheetView, Class<T> classType) throws Exception;
}
