/*
 * Turns one uploaded workbook into per-pilot payout documents and a count of successes and
 * failures. generateBulkPayoutFromExcel checks the file and reads four row lists through
 * ExcelUploadService. It gives placeholder codes to rows with no pilot code, then drives
 * ExcelToPdfCovnersionService in a fixed order: build the pilot map, validate, modify, generate
 * documents, upload the workbook, save the documents. The pilot map and errorMap are passed to
 * each step and carry results between the steps. The other two methods return the configured
 * template URL and a pilot's latest payouts.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.AdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.BulkPayoutUploadResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.DistanceCoveredDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.ExcelTemplateResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.FuelDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PayoutErrorDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfConvertedCombinedDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PrimaryPilotPayoutResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PayoutStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.ExcelToPdfCovnersionService;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.ExcelUploadService;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.PrimaryPilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutAppService;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Builds bulk payouts from an uploaded workbook. errorMap and nullPilotCount are created anew for
 * each upload as locals, so one upload's results do not stay in this bean.
 */
@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class PrimaryPilotPayoutServiceImpl implements PrimaryPilotPayoutService {

    /**
     * Read from the payout.excel.template.url property and returned unchanged by
     * getExcelPayoutTemplateUrl. The field is not final, so it is not an argument of the Lombok
     * constructor and is filled by field injection.
     */
    @Value(value = "${payout.excel.template.url}")
    private String excelTemplates3Url;

    private final ExcelToPdfCovnersionService excelToPdfCovnersionService;
    private final ExcelUploadService excelUploadService;
    private final PayoutAppService payoutAppService;

    @Override
    public BulkPayoutUploadResponseDto generateBulkPayoutFromExcel(final MultipartFile excelFile,
            final Date startDate, final Date endDate,
            final String language) throws Exception {
        Integer totalPilotPayoutRows = 0;
        final Map<String, PayoutErrorDto> errorMap = new HashMap<>();
        // New for each upload, so placeholders from an earlier upload do not carry over. Numbering
        // starts at 1, so the first null pilot becomes NULL_PILOT_1 and the second NULL_PILOT_2.
        final AtomicInteger nullPilotCount = new AtomicInteger(1);

        // Validate input Excel Here
        validateExcel(excelFile);

        // Fetch Input data
        // PILOT Detail Sheet in input Excel
        List<PilotDetailDto> pilotPayoutList =
                excelUploadService
                        .convertToUploadPilotDetailTransactionFromInputFile(excelFile,
                                Collections.singletonList("pilotCode"));
        // ADVANCE SUMMARY DETAIL in input Excel
        List<AdvanceSummaryDetailDto> advanceSummaryDtoList =
                excelUploadService
                        .convertToUploadAdvanceSummaryDetailTransactionFromInputFile(excelFile,
                                Collections.singletonList("pilotCode"));
        // FUEL Detail Sheet in input Excel
        List<FuelDetailDto> fuelDetailsDtosList =
                excelUploadService
                        .convertToUploadFuelDetailTransactionFromInputFile(excelFile,
                                Collections.singletonList("pilotCode"));
        // Total Distance covered DETAIL Sheet in input Excel
        List<DistanceCoveredDetailDto> distanceCoveredDetailsDtoList =
                excelUploadService
                        .convertToDistanceCoveredDetailTransactionFromInputFile(excelFile,
                                Collections.singletonList("pilotCode"));

        // Add placeholder for Null Pilot Codes, since the pilot code is used as map key
        pilotPayoutList.forEach(p -> {
            // Only a null code is replaced, so an empty or blank code is kept as it is. The string
            // takes the counter's value from before the increment.
            if (Objects.isNull(p.getPilotCode())) {
                p.setPilotCode("NULL_PILOT_" + nullPilotCount);
                nullPilotCount.incrementAndGet();
            }
        });

        // This check comes after the placeholder loop, which does nothing on an empty list. The
        // response then holds null for both maps and 0 for both counts.
        if (pilotPayoutList.size() == 0) {
            return convertToResponse(null, "No data in Sheet 1 (pilot_payout)",
                    0, 0, null);
        }

        // This one map is filled here and then passed to validation, modification and document
        // generation, so each step sees the changes made by the steps before it.
        Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails = new HashMap<>();
        excelToPdfCovnersionService.setupPilotDataMap(
                pilotPayoutList,
                advanceSummaryDtoList,
                fuelDetailsDtosList,
                distanceCoveredDetailsDtoList,
                finalMapofPilotWithDetails);

        // Taken from the size of the map after setup, not from the number of sheet rows. It is the
        // base from which the failed count is worked out at the end.
        totalPilotPayoutRows = finalMapofPilotWithDetails.size();

        // This will mutate finalMapOfPilotWithDetails and errorMap
        // Step 1 : Validate PilotDataMap
        excelToPdfCovnersionService.validatePilotDataMaps(finalMapofPilotWithDetails, errorMap);

        // Exits early when the ERROR entries are at least as many as the pilot entries. For
        // example, 4 pilots with 4 ERROR entries exit here, and so does an empty map, since 0 >=
        // 0. Nothing is generated, uploaded or saved. Success is 0, and failed is errorMap.size(),
        // which also counts any entries that are not ERROR.
        if (errorMap.values().stream().filter(v -> PayoutStatus.ERROR.equals(v.getPayoutStatus()))
                .count() >= finalMapofPilotWithDetails.size()) {
            return convertToResponse(null, "SUCCESSFUL",
                    0, errorMap.size(), errorMap);
        }

        // Step 2 : Modify PilotDataMaps
        excelToPdfCovnersionService.modifyPilotDataMaps(finalMapofPilotWithDetails, startDate,
                endDate, errorMap);

        // Step 3: Generate PDFs from pilot data
        Map<String, GenerateDocumentResponseDto> responsePilotDocumentMap =
                excelToPdfCovnersionService
                        .generatePdfsFromCleanPilotDataMaps(finalMapofPilotWithDetails, language);

        // Step 4: Upload input Excel to S3
        excelToPdfCovnersionService.uploadExcelToS3(excelFile);

        // Step 5 : Save documents for each Pilot for which PDF is generated
        excelToPdfCovnersionService.savePilotDocumentMap(responsePilotDocumentMap, startDate,
                endDate, language);

        // Mark pilots with generated PDFs as successful in the error map
        responsePilotDocumentMap.keySet().forEach(p -> {
            // A key that has a document must not be marked ERROR. This check runs after
            // generation, upload and saving, so a throw here leaves those effects in place and no
            // response is returned.
            if (errorMap.containsKey(p) && PayoutStatus.ERROR.equals(errorMap.get(p).getPayoutStatus())){
                throw new PrimeException("Response Map should not contain and pdfs that do not need to be generated");
            }
            // Existing entries that are not ERROR keep their own message. Only pilots with no
            // entry get the success entry.
            if (!errorMap.containsKey(p)){
                errorMap.put(p, new PayoutErrorDto("Payout generated successfully", PayoutStatus.SUCCESSFUL));
            }
        });

        // Failed counts every map entry without a document. With 10 entries and 7 documents,
        // success is 7 and failed is 3, whatever errorMap holds for those 3.
        return convertToResponse(responsePilotDocumentMap, "SUCCESSFUL",
                responsePilotDocumentMap.size(),
                totalPilotPayoutRows - responsePilotDocumentMap.size(), errorMap);
    }

    /**
     * Copies its arguments into the builder unchanged, so null maps stay null in the response.
     */
    private BulkPayoutUploadResponseDto convertToResponse(
            Map<String, GenerateDocumentResponseDto> responsePilotDocumentMap, String message,
            Integer success, Integer failed, final Map<String, PayoutErrorDto> errorMap) {

        return BulkPayoutUploadResponseDto.builder().pilotDocumentMap(responsePilotDocumentMap)
                .message(message)
                .success(success)
                .failed(failed)
                .errorReason(errorMap)
                .build();
    }

    /**
     * Size is checked before the name, so an empty file gets the empty-file message whatever its
     * extension is.
     */
    private void validateExcel(MultipartFile excelFile) {
        if (excelFile.getSize() == 0) {
            throw new PrimeException("Empty file uploaded. Please upload a .xlsx OR .xls file.");
        }
        // Only the extension xlsx passes, in any letter case. report.XLSX is accepted, while
        // report.xls and a name with no extension are rejected. A null original filename gives a
        // null extension and is rejected as well.
        if (!"xlsx"
                .equalsIgnoreCase(FilenameUtils.getExtension(excelFile.getOriginalFilename()))) {
            throw new PrimeException("Only .xlsx OR .xls (format) files can be uploaded");
        }
    }


    @Override
    public ExcelTemplateResponseDto getExcelPayoutTemplateUrl() {
        ExcelTemplateResponseDto excelTemplateResponseDto =
                ExcelTemplateResponseDto.builder().s3Url(excelTemplates3Url).build();

        return excelTemplateResponseDto;
    }

    @Override
    public List<PrimaryPilotPayoutResponseDto> getLatestPayoutForPilot(final String pilotCode,
            final String language) {
        final List<PrimaryPilotPayoutResponseDto> primaryPilotPayoutResponseDtoList =
                payoutAppService.getPrimaryPilotPayout(pilotCode, language);
        // A null result from PayoutAppService becomes a new empty list. A list that is not null is
        // returned as given.
        return !Objects.isNull(primaryPilotPayoutResponseDtoList)
                ? primaryPilotPayoutResponseDtoList
                : new ArrayList<>();
    }

}
