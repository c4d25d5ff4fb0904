/*
 * Declares readers that turn an uploaded workbook into typed row lists, one method for each kind
 * of row, plus a generic form that takes the target class and a sheet name. Each reader takes a
 * uniqueFields list and may throw a checked Exception. The payout service calls the four typed
 * readers one after another on the same uploaded file.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.AdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.DistanceCoveredDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.FuelDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;

import java.util.Collection;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ExcelUploadService {
    /**
     * The caller passes pilotCode as the only unique field. It then replaces any null pilot code
     * in the returned rows with a placeholder, so a null code is handled there instead of being
     * rejected.
     */
    List<PilotDetailDto> convertToUploadPilotDetailTransactionFromInputFile(MultipartFile multipartFile,
            List<String> uniqueFields) throws Exception;
    List<AdvanceSummaryDetailDto> convertToUploadAdvanceSummaryDetailTransactionFromInputFile(
            MultipartFile multipartFile, List<String> uniqueFields) throws Exception;
    List<FuelDetailDto> convertToUploadFuelDetailTransactionFromInputFile(MultipartFile multipartFile,
            List<String> uniqueFields) throws Exception;
    List<DistanceCoveredDetailDto> convertToDistanceCoveredDetailTransactionFromInputFile(MultipartFile multipartFile,
            List<String> uniqueFields) throws Exception;
    <T> Collection<T> convertToDistanceCoveredDetailTransactionFromInputFile_2(Class<T> klass,
            MultipartFile multipartFile,
            List<String> uniqueFields,
            String sheetName) throws Exception;
}
