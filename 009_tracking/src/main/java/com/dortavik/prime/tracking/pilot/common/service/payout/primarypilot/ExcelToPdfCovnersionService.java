/*
 * Declares the steps that turn per-pilot workbook rows into payout documents.
 * PrimaryPilotPayoutServiceImpl calls them in this order: setupPilotDataMap fills a String-keyed
 * map that the caller supplies, validatePilotDataMaps and then modifyPilotDataMaps work on that
 * map together with an error map, generatePdfsFromCleanPilotDataMaps returns documents under the
 * same keys, uploadExcelToS3 runs next, and savePilotDocumentMap stores the documents last.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.AdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.DistanceCoveredDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.FuelDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PayoutErrorDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfConvertedCombinedDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface ExcelToPdfCovnersionService {

    /**
     * Returns nothing, so its result is what it puts into finalMapofPilotWithDetails. The caller
     * passes that map in empty and then counts total rows from its size.
     */
    void setupPilotDataMap(List<PilotDetailDto> pilotPayoutList,
            List<AdvanceSummaryDetailDto> advanceSummaryDtoList,
            List<FuelDetailDto> fuelDetailsDtosList,
            List<DistanceCoveredDetailDto> distanceCoveredDetailsDtoList,
            Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails);

    void validatePilotDataMaps(Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails,
            Map<String, PayoutErrorDto> errorMap);

    void modifyPilotDataMaps(Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails,
            Date startDate, Date endDate, Map<String, PayoutErrorDto> errorMap);

    /**
     * The caller treats every key of the returned map as a pilot with a document. It throws if any
     * such key is marked ERROR in the error map.
     */
    Map<String, GenerateDocumentResponseDto> generatePdfsFromCleanPilotDataMaps(
            Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails,
            String language);

    void savePilotDocumentMap(Map<String, GenerateDocumentResponseDto> responsePilotDocumentMap,
            Date startDate, Date endDate, String language);

    void uploadExcelToS3(MultipartFile excelFile);
}
