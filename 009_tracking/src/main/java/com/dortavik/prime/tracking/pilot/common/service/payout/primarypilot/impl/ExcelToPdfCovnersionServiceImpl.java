/*
 * Turns parsed payout spreadsheet rows into one PDF per pilot and records where each PDF was
 * stored. setupPilotDataMap groups four row lists into a caller-owned map keyed by pilot code. It
 * fills each entry with driver details fetched over HTTP and with vehicle numbers from the
 * database. The caller must then run validatePilotDataMaps to fill an error map, and
 * modifyPilotDataMaps to stamp the payout period, derive open amounts and drop pilots with ERROR
 * status. After that, generatePdfsFromCleanPilotDataMaps renders each remaining entry through the
 * document service, and savePilotDocumentMap inserts or updates one payout record per pilot,
 * period and language; uploadExcelToS3 separately stores the raw upload.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.AdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.DistanceCoveredDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.DriverInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.FuelDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PayoutErrorDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfAdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfConvertedCombinedDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfDistanceCoveredDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfFuelDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfPilotDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PrimaryPilotPayout;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotVehicleMappingRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PrimaryPilotPayoutRepository;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.external.DocumentExternalService;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.ExcelToPdfCovnersionService;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.ExcelUploadService;
import com.dortavik.prime.tracking.pilot.common.util.ObjectUtils;
import com.dortavik.prime.tracking.pilot.common.util.PrimaryPilotPayoutUtils;
import com.vyom.athena.base.exception.ProcessingException;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;

import java.io.IOException;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ExcelToPdfCovnersionServiceImpl implements ExcelToPdfCovnersionService {

  /**
   * Selected in generateMapAndSaveDocument: this English template id is used for every language
   * value other than the Hindi language code.
   */
  @Value("${demand.document.proforma.template.eng.id}")
  public String proformaTemplateEnglishId;

  @Value("${demand.document.proforma.template.hindi.id}")
  public String proformaTemplateHindiId;

  /**
   * Bucket and folder read only by uploadExcelToS3.
   */
  @Value("${excel.upload.bucket}")
  public String bucketName;

  @Value("${excel.upload.folder}")
  public String folderName;

  /**
   * Joined to the request path with no separator in getDriverAdditionalDetails, so the configured
   * base URL must end with a slash.
   */
  @Value("${driver-erp.internalurl}")
  public String driverErpUrl;

  private final String logMarker = "EXCEL_TO_PDF_SERVICE_IMPL";

  private final String dateTimeFormat = "dd/MM/yyyy";

  /**
   * Used only for the driver-details POST in getDriverAdditionalDetails.
   */
  private final RestTemplate restTemplate;

  private final DocumentExternalService documentExternalService;

  private final ObjectMapper objectMapper;

  private final PrimaryPilotPayoutRepository primaryPilotPayoutRepository;

  private final ExcelUploadService excelUploadService;

  private final S3BucketService s3BucketService;

  private final UserService userService;

  private final PilotVehicleMappingRepository pilotVehicleMappingRepository;

  /**
   * Builds the per-pilot map in four passes, and the pilot-detail pass must come first. Advance,
   * fuel and distance rows attach only to pilot codes that already have an entry, so rows whose
   * code has no pilot-detail row are dropped. After grouping, the method fetches remote driver
   * details and vehicle numbers for all non-null codes and copies them onto each entry's pilot
   * detail.
   */
  @Override
  public void setupPilotDataMap(List<PilotDetailDto> pilotPayoutList,
      List<AdvanceSummaryDetailDto> advanceSummaryDtoList,
      List<FuelDetailDto> fuelDetailsDtosList,
      List<DistanceCoveredDetailDto> distanceCoveredDetailsDtoList,
      Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails) {
    // populate pilot-data
    for (int i = 0; i < pilotPayoutList.size(); i++) {
      // A new combined entry is built for every row, but only the first row seen for a pilot code
      // is stored; later rows with the same code are discarded, not merged.
      PdfConvertedCombinedDto pdfConvertedCombinedDto = new PdfConvertedCombinedDto();
      pdfConvertedCombinedDto.setPilotDetailDto(pilotPayoutList.get(i));
      if (!finalMapofPilotWithDetails.containsKey(pilotPayoutList.get(i).getPilotCode())) {
        finalMapofPilotWithDetails.put(pilotPayoutList.get(i).getPilotCode(),
            pdfConvertedCombinedDto);
      }
    }
    // populate summary array
    for (int i = 0; i < advanceSummaryDtoList.size(); i++) {
      // This placeholder is replaced by the existing entry when the code is found; otherwise it is
      // thrown away along with the row.
      PdfConvertedCombinedDto pdfConvertedCombinedDto = new PdfConvertedCombinedDto();
      // check existence of element in map
      if (finalMapofPilotWithDetails.containsKey(advanceSummaryDtoList.get(i).getPilotCode())) {
        pdfConvertedCombinedDto =
            finalMapofPilotWithDetails.get(advanceSummaryDtoList.get(i).getPilotCode());
        // The list is created lazily. It is wrapped in an ArrayList because singletonList is
        // immutable and later rows for the same pilot append to it.
        if (!Objects.isNull(pdfConvertedCombinedDto.getAdvanceSummaryDetailDtos())) {
          pdfConvertedCombinedDto.getAdvanceSummaryDetailDtos().add(advanceSummaryDtoList.get(i));
        } else {
          pdfConvertedCombinedDto.setAdvanceSummaryDetailDtos(
              new ArrayList<>(Collections.singletonList(advanceSummaryDtoList.get(i))));
        }
        finalMapofPilotWithDetails.put(advanceSummaryDtoList.get(i).getPilotCode(),
            pdfConvertedCombinedDto);
      }
    }
    // populate fuel array
    for (int i = 0; i < fuelDetailsDtosList.size(); i++) {
      // Same grouping rule as the advance pass: the fuel row is appended to the pilot's list only
      // when the pilot code already has an entry.
      PdfConvertedCombinedDto pdfConvertedCombinedDto = new PdfConvertedCombinedDto();
      if (finalMapofPilotWithDetails.containsKey(fuelDetailsDtosList.get(i).getPilotCode())) {
        pdfConvertedCombinedDto =
            finalMapofPilotWithDetails.get(fuelDetailsDtosList.get(i).getPilotCode());
        if (!Objects.isNull(pdfConvertedCombinedDto.getFuelDetailDtos())) {
          pdfConvertedCombinedDto.getFuelDetailDtos().add(fuelDetailsDtosList.get(i));
        } else {
          pdfConvertedCombinedDto.setFuelDetailDtos(
              new ArrayList<>(Collections.singletonList(fuelDetailsDtosList.get(i))));
        }
        finalMapofPilotWithDetails.put(fuelDetailsDtosList.get(i).getPilotCode(),
            pdfConvertedCombinedDto);
      }
    }
    // populate distance-covered array
    for (int i = 0; i < distanceCoveredDetailsDtoList.size(); i++) {
      // Same grouping rule for distance rows; the per-pilot list keeps the order of the input
      // rows.
      PdfConvertedCombinedDto pdfConvertedCombinedDto = new PdfConvertedCombinedDto();
      if (finalMapofPilotWithDetails.containsKey(
          distanceCoveredDetailsDtoList.get(i).getPilotCode())) {
        pdfConvertedCombinedDto = finalMapofPilotWithDetails.get(distanceCoveredDetailsDtoList
            .get(i).getPilotCode());
        if (!Objects.isNull(pdfConvertedCombinedDto.getDistanceCoveredDetailDtos())) {
          pdfConvertedCombinedDto.getDistanceCoveredDetailDtos()
              .add(distanceCoveredDetailsDtoList.get(i));
        } else {
          pdfConvertedCombinedDto.setDistanceCoveredDetailDtos(
              new ArrayList<>(Collections.singletonList(distanceCoveredDetailsDtoList.get(i))));
        }
        finalMapofPilotWithDetails.put(distanceCoveredDetailsDtoList.get(i).getPilotCode(),
            pdfConvertedCombinedDto);
      }
    }

    //Remove null pilot codes
    List<String> empCodes = new ArrayList<>(finalMapofPilotWithDetails.keySet());
    // A pilot-detail row with a null code can leave a null key in the map. It is kept out of the
    // code list, so neither the remote call nor the database query receives a null, and
    // storeAdditionalDetails never enriches that entry.
    empCodes= empCodes.stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    // Make call to get additional data (PAN/Vendor)
    Map<String, DriverInfoDto> driverAdditionalDetailsResonseMap = getDriverAdditionalDetails(
        empCodes);
    // Both lookups use the same filtered code list, so the vehicle map and the driver-details map
    // cover the same set of pilots.
    Map<String, String> driverToVehicleNumberMapping = getVehicleNumberForDrivers(empCodes);
    // Pass values into common map
    storeAdditionalDetails(new ArrayList<>(empCodes), finalMapofPilotWithDetails,
        driverAdditionalDetailsResonseMap, driverToVehicleNumberMapping);
  }

  /**
   * Resolves employee codes to user ids through userService, which returns an id-to-code map. It
   * then loads active mappings in IN_PROGRESS status for those ids and inverts the result into a
   * code-to-vehicle-number map. If one pilot has several such mappings, the last one in the
   * repository's list wins.
   */
  private Map<String, String> getVehicleNumberForDrivers(List<String> empCodes) {

    Map<Long, String> driverCodeToIdMapping = userService.getUserIdListFromEmpCodeList(empCodes);

    log.info("{} : driverCodeToIdMapping : {}", logMarker, driverCodeToIdMapping);

    List<PilotVehicleMapping> pilotVehicleMappingList =
        pilotVehicleMappingRepository.findByPilotIdInAndMappingStatusInAndIsActiveIsTrue(
            new ArrayList<>(driverCodeToIdMapping.keySet()),
            Collections.singletonList(PilotVehicleMappingStatus.IN_PROGRESS));

    log.info("{} : pilotVehicleMappingList : {}", logMarker, pilotVehicleMappingList);

    Map<String, String> pilotCodeVehicleNumberMap = new HashMap<>();

    for (PilotVehicleMapping pilotVehicleMapping : pilotVehicleMappingList) {
      // Mappings with a null pilot id or a null vehicle number are skipped, so those pilots get no
      // vehicle number. Validation later reports this as a warning.
      if (ObjectUtils.isNotNull(pilotVehicleMapping.getPilotId())
          && ObjectUtils.isNotNull(pilotVehicleMapping.getVehicleNumber())) {
        pilotCodeVehicleNumberMap.put(
            driverCodeToIdMapping.get(pilotVehicleMapping.getPilotId()),
            pilotVehicleMapping.getVehicleNumber());
      }
    }

    log.info("{} : pilotCodeVehicleNumberMap : {}", logMarker, pilotCodeVehicleNumberMap);

    return pilotCodeVehicleNumberMap;
  }

  /**
   * Posts the code list as the request body and returns the response body as a code-to-details
   * map. On any exception or an empty body it returns null. storeAdditionalDetails then returns
   * early, so no entry receives remote details or vehicle numbers.
   */
  private Map<String, DriverInfoDto> getDriverAdditionalDetails(List<String> empCodeList) {
    try {
      String url = driverErpUrl + "driver/internal/pilot-details";
      log.info("Getting pilot data for the following employee codes from the following driver-erp url : {}, data {}",
          url, empCodeList);
      // The generic type is not enforced at runtime: Jackson builds the nested values as plain
      // maps. This is why storeAdditionalDetails passes each value through
      // objectMapper.convertValue.
      Map<String, DriverInfoDto> response = restTemplate.postForEntity(url, empCodeList, Map.class)
          .getBody();
      if (response != null) {
        return response;
      } else {
        return null;
      }

    } catch (Exception e) {
      log.error("Exception {}", e);
      return null;
    }
  }

  /**
   * Overwrites name, PAN, primary-pilot flag and vendor code on each pilot detail with the remote
   * values, and sets the vehicle number from the mapping map. A pilot with no vehicle mapping gets
   * a null vehicle number, because map.get returns null. Codes missing from the remote response,
   * or whose entry lacks a pilot detail, are left unchanged.
   */
  private void storeAdditionalDetails(List<String> empCodeList,
      Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails,
      Map<String, DriverInfoDto> driverAdditionalDetailsResponseMap,
      Map<String, String> driverToVehicleNumberMapping) {

    if (Objects.isNull(finalMapofPilotWithDetails)) {
      return;
    }
    if (Objects.isNull(driverAdditionalDetailsResponseMap)) {
      return;
    }

    for (String empCode : empCodeList) {
      PdfConvertedCombinedDto currentCombinedPdfDto = finalMapofPilotWithDetails.get(empCode);

      // Jackson's convertValue returns null for a null input, so a code absent from the response
      // reaches the null check below instead of failing here.
      DriverInfoDto addtionalDriverDetails = objectMapper
          .convertValue(driverAdditionalDetailsResponseMap.get(empCode), DriverInfoDto.class);

      if (Objects.isNull(addtionalDriverDetails) || Objects.isNull(currentCombinedPdfDto) || Objects
          .isNull(currentCombinedPdfDto.getPilotDetailDto())) {
        continue;
      }

      currentCombinedPdfDto.getPilotDetailDto().setPilotName(addtionalDriverDetails.getFullName());
      currentCombinedPdfDto.getPilotDetailDto()
          .setPan(addtionalDriverDetails.getPanCardNumber());
      currentCombinedPdfDto.getPilotDetailDto()
          .setIsPrimaryPilot(addtionalDriverDetails.getIsPrimaryPilot());
      currentCombinedPdfDto.getPilotDetailDto()
          .setVendorCode(addtionalDriverDetails.getVendorCode());
      if (!Objects.isNull(driverToVehicleNumberMapping)) {
        currentCombinedPdfDto.getPilotDetailDto()
            .setVehicleNumber(driverToVehicleNumberMapping.get(empCode));
      }
    }
  }

  /**
   * Runs the per-pilot checks on every entry and records ERROR or WARNING results in errorMap
   * under the pilot code. It must run after setupPilotDataMap, so that the remotely filled fields
   * are the ones checked.
   */
  @Override
  public void validatePilotDataMaps(Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails,
      Map<String, PayoutErrorDto> errorMap) {
    finalMapofPilotWithDetails.keySet()
        .forEach(k -> firstValidation(finalMapofPilotWithDetails.get(k), errorMap));
  }

  /**
   * Processes every pilot that has no error-map entry or only a WARNING. Each one gets the
   * formatted period title, and each advance row's current open amount is set to previous open
   * minus current adjustment. Pilots marked ERROR are collected and removed from the map
   * afterwards, so later PDF generation never sees them.
   */
  @Override
  public void modifyPilotDataMaps(Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails,
      Date startDate, Date endDate, Map<String, PayoutErrorDto> errorMap) {

    // DECIMAL128 keeps 34 significant digits during the subtraction; rounding to two places
    // happens only once, at the end.
    MathContext mc = MathContext.DECIMAL128;
    List<String> errorListCodes = new ArrayList<>();

    finalMapofPilotWithDetails.forEach((pilotCode, pdfConvertedCombinedDto) -> {
      if (!errorMap.containsKey(pilotCode) || !PayoutStatus.ERROR
          .equals(errorMap.get(pilotCode).getPayoutStatus())) {
        // Setting PayoutDate
        pdfConvertedCombinedDto.getPilotDetailDto()
            .setFormattedPayoutDate(getPayoutTitle(startDate.getTime(), endDate.getTime()));

        // Inside the lambda this return skips only the current pilot. A pilot without advance rows
        // still keeps its payout date and stays in the map.
        if (Objects.isNull(pdfConvertedCombinedDto.getAdvanceSummaryDetailDtos())) {
          return;
        }
        for (AdvanceSummaryDetailDto advanceSummaryDetailDto : pdfConvertedCombinedDto
            .getAdvanceSummaryDetailDtos()) {
          // Both amounts must be non-null, or BigDecimal throws a NullPointerException. Example:
          // previous 1500.00 minus adjustment 250.456 gives 1249.544, which HALF_UP at scale 2
          // turns into 1249.54.
          advanceSummaryDetailDto.setCurrentOpenAmount(advanceSummaryDetailDto.getPreviousOpenAmount()
              .subtract(advanceSummaryDetailDto.getCurrentAdjustmentPayout(), mc)
              .setScale(2, RoundingMode.HALF_UP));
        }
      } else {
        errorListCodes.add(pilotCode);
        log.info("Payout Not Generated for pilot with code : {}", pilotCode);
      }
    });

    // Removal happens only after the forEach ends, because changing the map while iterating over
    // it would throw ConcurrentModificationException for the standard map types.
    errorListCodes.forEach(finalMapofPilotWithDetails::remove);
  }

  /**
   * Renders one PDF per entry and keys each result by the pilot code in the detail object, not by
   * the map key. A pilot whose rendering throws is logged and left out of the result, so
   * savePilotDocumentMap writes no record for it.
   */
  @Override
  public Map<String, GenerateDocumentResponseDto> generatePdfsFromCleanPilotDataMaps(
      Map<String, PdfConvertedCombinedDto> finalMapofPilotWithDetails, String language) {
    Map<String, GenerateDocumentResponseDto> responsePilotDocumentMap = new HashMap<>();

    finalMapofPilotWithDetails.forEach((k, pdfConvertedCombinedDto) -> {
      try {
        String pilotCode = pdfConvertedCombinedDto.getPilotDetailDto().getPilotCode();
        GenerateDocumentResponseDto generateDocumentResponseDto = generateMapAndSaveDocument(
            pdfConvertedCombinedDto, language);
        responsePilotDocumentMap.put(pilotCode, generateDocumentResponseDto);
      } catch (Exception e) {
        log.error("Error during conversion to PDF", e);
      }
    });
    return responsePilotDocumentMap;
  }

  /**
   * Turning the PdfDto into a map through Jackson means the template parameters take the DTO's
   * JSON property names, with nested lists of objects as lists of maps.
   */
  private Map<String, Object> constructDocumentParamMap(
      PdfConvertedCombinedDto pdfConvertedCombinedDto) {
    // final pre pojo conversion
    return objectMapper.convertValue(convertToFinalPrePdfDto(pdfConvertedCombinedDto),
        new TypeReference<Map<String, Object>>() {});
  }

  /**
   * Assembles the template model from four converted parts. Each list converter returns an empty
   * list for null input, so the template always receives arrays.
   */
  private PdfDto convertToFinalPrePdfDto(PdfConvertedCombinedDto pdfConvertedCombinedDto) {

    PdfDto pdfDto = PdfDto.builder()
        .pilotDetailDto(convertToPilotDetail(pdfConvertedCombinedDto.getPilotDetailDto()))
        .advanceSummaryDetailDtos(
            convertToPdfSummary(pdfConvertedCombinedDto.getAdvanceSummaryDetailDtos()))
        .fuelDetailDtos(convertToFuelDetailDtos(pdfConvertedCombinedDto.getFuelDetailDtos()))
        .distanceCoveredDetailDtos(
            convertToDistanceDetailDtos(pdfConvertedCombinedDto.getDistanceCoveredDetailDtos()))
        .build();
    return pdfDto;
  }

  /**
   * Numeric and date fields are turned into display strings through
   * PrimaryPilotPayoutUtils.getStringValue; a null input list gives an empty list.
   */
  private List<PdfFuelDetailDto> convertToFuelDetailDtos(
      List<FuelDetailDto> fuelDetailDtoList) {

    List<PdfFuelDetailDto> pdfFuelDetailDtoList = new ArrayList<>();
    if (Objects.isNull(fuelDetailDtoList)) {
      return pdfFuelDetailDtoList;
    }
    for (FuelDetailDto fuelDetailDto : fuelDetailDtoList) {
      PdfFuelDetailDto pdfAdvanceDetailDto = PdfFuelDetailDto.builder()
          .pilotCode(fuelDetailDto.getPilotCode())
          .fuelQuantity(PrimaryPilotPayoutUtils.getStringValue(fuelDetailDto.getFuelQuantity()))
          .calculationDate(PrimaryPilotPayoutUtils.getStringValue(fuelDetailDto.getCalculationDate()))
          .kmCovered(PrimaryPilotPayoutUtils.getStringValue(fuelDetailDto.getKmCovered()))
          .mileage(PrimaryPilotPayoutUtils.getStringValue(fuelDetailDto.getMileage()))
          .impact(PrimaryPilotPayoutUtils.getStringValue(fuelDetailDto.getImpact()))
          .build();
      pdfFuelDetailDtoList.add(pdfAdvanceDetailDto);
    }
    return pdfFuelDetailDtoList;
  }

  /**
   * Order id and the TAT flag are copied as they are; every other value except the pilot code goes
   * through getStringValue, and a null list gives an empty list.
   */
  private List<PdfDistanceCoveredDetailDto> convertToDistanceDetailDtos(
      List<DistanceCoveredDetailDto> distanceCoveredDetailDtoList) {

    List<PdfDistanceCoveredDetailDto> pdfDistanceCoveredDetailDtoList = new ArrayList<>();
    if (Objects.isNull(distanceCoveredDetailDtoList)) {
      return pdfDistanceCoveredDetailDtoList;
    }
    for (DistanceCoveredDetailDto distanceCoveredDetailDto : distanceCoveredDetailDtoList) {
      PdfDistanceCoveredDetailDto pdfDistanceCoveredDetailDto =
          PdfDistanceCoveredDetailDto.builder()
              .pilotCode(distanceCoveredDetailDto.getPilotCode())
              .orderId(distanceCoveredDetailDto.getOrderId())
              .startDate(PrimaryPilotPayoutUtils.getStringValue(distanceCoveredDetailDto.getStartDate()))
              .endDate(PrimaryPilotPayoutUtils.getStringValue(distanceCoveredDetailDto.getEndDate()))
              .HPODSubmissionDate(
                  PrimaryPilotPayoutUtils.getStringValue(
                      distanceCoveredDetailDto.getHPODSubmissionDate()))
              .tripKm(PrimaryPilotPayoutUtils.getStringValue(distanceCoveredDetailDto.getTripKm()))
              .previousNonTripKm(
                  PrimaryPilotPayoutUtils.getStringValue(distanceCoveredDetailDto.getPreviousNonTripKm()))
              .tatMet(distanceCoveredDetailDto.getTatMet())
              .build();
      pdfDistanceCoveredDetailDtoList.add(pdfDistanceCoveredDetailDto);
    }
    return pdfDistanceCoveredDetailDtoList;
  }

  /**
   * Reads currentOpenAmount, which modifyPilotDataMaps computed, so this conversion depends on
   * that step having run first.
   */
  private List<PdfAdvanceSummaryDetailDto> convertToPdfSummary(
      List<AdvanceSummaryDetailDto> advanceSummaryDetailDtoList) {
    List<PdfAdvanceSummaryDetailDto> pdfAdvanceSummaryDtoList = new ArrayList<>();
    if (Objects.isNull(advanceSummaryDetailDtoList)) {
      return pdfAdvanceSummaryDtoList;
    }
    for (AdvanceSummaryDetailDto advanceSummaryDetailDto : advanceSummaryDetailDtoList) {
      PdfAdvanceSummaryDetailDto pdfAdvanceSummaryDto =
          PdfAdvanceSummaryDetailDto.builder()
              .pilotCode(advanceSummaryDetailDto.getPilotCode())
              .item(advanceSummaryDetailDto.getItem())
              .currentAdjustmentPayout(
                  PrimaryPilotPayoutUtils.getStringValue(advanceSummaryDetailDto.getCurrentAdjustmentPayout()))
              .cumulativeTillDate(
                  PrimaryPilotPayoutUtils.getStringValue(advanceSummaryDetailDto.getCumulativeTillDate()))
              .currentOpenAmount(
                  PrimaryPilotPayoutUtils.getStringValue(advanceSummaryDetailDto.getCurrentOpenAmount()))
              .previousOpenAmount(
                  PrimaryPilotPayoutUtils.getStringValue(advanceSummaryDetailDto.getPreviousOpenAmount()))
              .build();
      pdfAdvanceSummaryDtoList.add(pdfAdvanceSummaryDto);
    }
    return pdfAdvanceSummaryDtoList;
  }

  /**
   * String fields, the formatted payout date and the remotely filled PAN, vendor code and vehicle
   * number are copied as they are. Amounts and the primary-pilot flag go through getStringValue.
   */
  private PdfPilotDetailDto convertToPilotDetail(PilotDetailDto pilotDetailDto) {
    PdfPilotDetailDto pdfPilotDetailDto = PdfPilotDetailDto.builder()
        .pilotName(pilotDetailDto.getPilotName())
        .pilotCode(pilotDetailDto.getPilotCode())
        .kmRunning(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getKmRunning()))
        .kmPayoutRate(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getKmPayoutRate()))
        .kmEarning(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getKmEarning()))
        .tatImpact(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getTatImpact()))
        .grossKilometerEarning(
            PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getGrossKilometerEarning()))
        .cashToll(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getCashToll()))
        .greenTax(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getGreenTax()))
        .dandaTax(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getDandaTax()))
        .WFL(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getWFL()))
        .otherEarning(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getOtherEarning()))
        .mileageImpact(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getMileageImpact()))
        .grossPayout(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getGrossPayout()))
        .leavePenalty(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getLeavePenalty()))
        .cashAdvanceDeduction(
            PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getCashAdvanceDeduction()))
        .otherDeduction(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getOtherDeduction()))
        .totalDeduction(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getTotalDeduction()))
        .netPayout(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getNetPayout()))
        .pan(pilotDetailDto.getPan())
        .vehicleNumber(pilotDetailDto.getVehicleNumber())
        .formattedPayoutDate(pilotDetailDto.getFormattedPayoutDate())
        .isPrimaryPilot(PrimaryPilotPayoutUtils.getStringValue(pilotDetailDto.getIsPrimaryPilot()))
        .vendorCode(pilotDetailDto.getVendorCode())
        .build();

    return pdfPilotDetailDto;
  }

  /**
   * Builds the parameter map, picks the template by language and asks the document service to
   * generate and store the PDF. Any transport, processing or IO exception reaches
   * generatePdfsFromCleanPilotDataMaps, which logs it.
   */
  private GenerateDocumentResponseDto generateMapAndSaveDocument(
      PdfConvertedCombinedDto pdfConvertedCombinedDto, String language)
      throws TransportException, ProcessingException, IOException {
    // convert to param Map
    Map<String, Object> paramMap = constructDocumentParamMap(pdfConvertedCombinedDto);

    String proformaTemplateId =
        SupportedLanguage.HINDI.getLangCode().equals(language) ? proformaTemplateHindiId
            : proformaTemplateEnglishId;
    // generate docs
    String pdfFileName = String.valueOf(pdfConvertedCombinedDto.getPilotDetailDto().getPilotCode())
        .concat("_")
        .concat(DateTime.now().toString());
    // Save the report
    return documentExternalService.generatePdf(proformaTemplateId, pdfFileName, paramMap);
  }

  private void firstValidation(PdfConvertedCombinedDto pdfDtoToValidate,
      Map<String, PayoutErrorDto> errorMap) {
    validatePilotDetails(pdfDtoToValidate.getPilotDetailDto(), errorMap);
  }

  /**
   * Checks in two tiers. A missing name, code or net payout sets ERROR, and its message ends with
   * "Payout not generated."; the method then returns before any warning check runs. Otherwise,
   * missing PAN, missing vehicle number, an explicit false primary flag or a vendor problem sets
   * WARNING, and its message ends with "Payout Generated.". A pilot with no findings gets no
   * error-map entry at all.
   */
  private void validatePilotDetails(PilotDetailDto pilotDetailDto,
      Map<String, PayoutErrorDto> errorMap) {
    PayoutErrorDto payoutErrorDto = new PayoutErrorDto();
    StringBuilder warningAppendDisplayMessage = new StringBuilder();
    StringBuilder errorAppendDisplayMessage = new StringBuilder();

    if (ObjectUtils.isNull(pilotDetailDto.getPilotName())) {
      errorAppendDisplayMessage.append("Pilot name not found in driver table. ");
    }

    if (ObjectUtils.isNull(pilotDetailDto.getPilotCode())) {
      errorAppendDisplayMessage.append("Pilot code not found in driver table. ");
    }

    if (ObjectUtils.isNull(pilotDetailDto.getNetPayout())) {
      errorAppendDisplayMessage.append("Total Payout amount not found in sheet 1 (pilot_payout). ");
    }

    if (!StringUtils.isEmpty(errorAppendDisplayMessage.toString())) {
      payoutErrorDto.setPayoutStatus(PayoutStatus.ERROR);
      payoutErrorDto
          .setDisplayMessage(errorAppendDisplayMessage.append("Payout not generated. ").toString());
      // With a missing pilot code this entry is stored under a null key, where the map allows one.
      errorMap.put(pilotDetailDto.getPilotCode(), payoutErrorDto);
      return;
    }

    if (StringUtils.isEmpty(pilotDetailDto.getPan())) {
      warningAppendDisplayMessage.append("PAN number not available. ");
    }
    if (StringUtils.isEmpty(pilotDetailDto.getVehicleNumber())) {
      warningAppendDisplayMessage.append("Vehicle number not available. ");
    }
    // Boolean.FALSE.equals means a null flag produces no warning; only an explicit false does.
    if (Boolean.FALSE.equals(pilotDetailDto.getIsPrimaryPilot())) {
      warningAppendDisplayMessage.append("is_primary_pilot = 0. ");
    }
    if (ObjectUtils.isNull(pilotDetailDto.getVendorCode())) {
      warningAppendDisplayMessage.append("Vendor code not found. ");
    }
    // This check runs even when the vendor code is null, so a null code adds both this message and
    // the "not found" message above.
    if (!"RSPL".equals(pilotDetailDto.getVendorCode())) {
      warningAppendDisplayMessage.append("Vendor name is not RSPL. ");
    }

    if (!StringUtils.isEmpty(warningAppendDisplayMessage.toString())) {
      payoutErrorDto.setPayoutStatus(PayoutStatus.WARNING);
      payoutErrorDto.setDisplayMessage(warningAppendDisplayMessage.append("Payout Generated. ")
          .toString());
      errorMap.put(pilotDetailDto.getPilotCode(), payoutErrorDto);
    }

  }

  /**
   * Writes one payout record per generated document. convert decides whether to build a new entity
   * or update the active one for the same pilot, period and language, so running again for the
   * same period and language replaces the stored file details.
   */
  @Override
  public void savePilotDocumentMap(Map<String, GenerateDocumentResponseDto> responsePilotDocumentMap,
      Date startDate, Date endDate, String language) {
    log.info("Saving pdf uri with pilot code");
    responsePilotDocumentMap
        .forEach((key, value) -> {
          log.info("Response : {}", responsePilotDocumentMap);
          primaryPilotPayoutRepository.save(convert(key, value, startDate, endDate, language));
        });
  }

  /**
   * A new entity is built only when no active record matches the key built from pilot code, period
   * title and language. Otherwise the matching record is loaded and updated, so save updates that
   * row instead of inserting another.
   */
  private PrimaryPilotPayout convert(String pilotCode,
      GenerateDocumentResponseDto generateDocumentResponseDto, Date startDate, Date endDate,
      String language) {
    if (!checkPilotPayoutUniqueness(pilotCode, startDate, endDate, language)) {
      return upsertIfPilotPayoutNotUnique(pilotCode, generateDocumentResponseDto, startDate, endDate,
          language);
    }
    PrimaryPilotPayout primaryPilotPayout = PrimaryPilotPayout.builder()
        .pilotCode(pilotCode)
        .s3url(generateDocumentResponseDto.getUrl())
        .createdAt(generateDocumentResponseDto.getCreatedAt())
        .fileName(generateDocumentResponseDto.getFileName())
        .startDate(startDate.getTime())
        .endDate(endDate.getTime())
        .pilotPayoutString(getPilotPayoutCode(pilotCode, startDate, endDate))
        .language(language)
        .build();
    return primaryPilotPayout;
  }

  private PrimaryPilotPayout upsertIfPilotPayoutNotUnique(String pilotCode,
      GenerateDocumentResponseDto generateDocumentResponseDto, Date startDate, Date endDate,
      String language) {
    // The key has to be built the same way as in checkPilotPayoutUniqueness, or the existence
    // check and this lookup would look for different rows.
    String pilotPayoutCode = getPilotPayoutCode(pilotCode, startDate, endDate);

    PrimaryPilotPayout primaryPilotPayout = primaryPilotPayoutRepository
        .findByPilotPayoutStringAndLanguageAndIsActiveTrue(pilotPayoutCode, language);
    primaryPilotPayout.setS3url(generateDocumentResponseDto.getUrl());
    primaryPilotPayout.setFileName(generateDocumentResponseDto.getFileName());
    primaryPilotPayout.setCreatedAt(generateDocumentResponseDto.getCreatedAt());
    return primaryPilotPayout;
  }

  /**
   * Returns TRUE when no active record exists for the key and language, which convert treats as
   * safe to insert.
   */
  private Boolean checkPilotPayoutUniqueness(String pilotCode, Date startDate, Date endDate,
      String language) {
    if (primaryPilotPayoutRepository
        .existsByPilotPayoutStringAndLanguageAndIsActiveTrue(
            getPilotPayoutCode(pilotCode, startDate, endDate), language)) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  /**
   * The key is the pilot code, an underscore and the period title. Because language is matched
   * separately, English and Hindi records for one period can exist side by side.
   */
  private String getPilotPayoutCode(String pilotCode, Date startDate, Date endDate) {
    String payoutTitle = getPayoutTitle(startDate.getTime(), endDate.getTime());
    return pilotCode + "_" + payoutTitle;
  }

  /**
   * Formats the start as "dd MMM" and the end as "dd MMM yyyy", joined by " - ". SimpleDateFormat
   * uses the JVM default locale and time zone, so the same epoch range can give different titles,
   * and different record keys, on hosts configured differently. New formatter instances are made
   * on each call because SimpleDateFormat is not thread-safe.
   */
  private String getPayoutTitle(Long startDate, Long endDate) {
    Date startPayoutDate = new Date(startDate);
    Date endPayoutDate = new Date(endDate);
    SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd MMM");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy");
    String sd = dateFormat1.format(startPayoutDate);
    String ed = dateFormat2.format(endPayoutDate);

    return sd +" - "+ ed;
  }

  @Override
  public void uploadExcelToS3(MultipartFile excelFile) {
    // The stored name is a fixed prefix plus the current Joda time in ISO-8601 text, so each
    // upload gets its own object name.
    String fileName = "primary_pilot_payout".concat("_").concat(DateTime.now().toString());
    s3BucketService.uploadDocument(excelFile, bucketName, folderName, fileName);
  }
}
