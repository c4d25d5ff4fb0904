/*
 * Turns trip-book report records into CSV text for an export: addHeaderLine supplies the fixed
 * column names and handleRow produces one data row per TripBookReportDetailDto. handleRow calls
 * one private builder per section in a fixed order. Each builder returns its cells already
 * terminated by commas, and handleRow adds one more comma after most sections to form the blank
 * column that the header leaves between groups. Sections that repeat (touchpoint CWHs, incidental
 * and other charges, custom fields, documents) are capped at a maximum count and padded with empty
 * cells up to that count, so every row keeps the header's width. The padding width is taken from
 * the number of fields each DTO class declares. The class holds only constants, so rows can be
 * built independently.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.exports.impl.AbstractExportService;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.dto.tripbook.report.BasicFreightInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.CustomFieldInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.DetentionInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.DocumentInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.FuelSurchargeInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.GreenTaxInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.IncidentalAndOtherChargeInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.LoadingUnloadingInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.MultiplePickupDeliveryInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.TripBookReportDetailDto;
import com.dortavik.prime.billing.dto.tripbook.report.TripBookStaticInfoDto;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean under this explicit name, so it can be selected by name among other
 * ExportService beans.
 */
@Service("tripBookDetailExportService")
public class TripBookDetailExportService extends AbstractExportService implements ExportService {

  private static final Logger log = LoggerFactory.getLogger(TripBookDetailExportService.class);

  private static final String TRIP_REPORT_HEADER = "  ";
  /**
   * Cell delimiter; every builder ends each cell with it, so a section of n cells yields exactly n
   * commas.
   */
  private static final String CSV_SEPERATOR = ",";
  private static final String LINE_SEPERATOR = "\n";
  /**
   * 24-hour day-first pattern used for trip start/end, detention check-in/check-out and document
   * upload timestamps.
   */
  private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";
  /**
   * Day/abbreviated-month/year pattern used for LR dates and diesel base and billing rate dates.
   */
  private static final String DATE_FORMAT = "dd/MMM/yyyy";
  /**
   * These two labels and the two charge labels below only feed the log messages written when a
   * list exceeds its cap; they never reach the CSV.
   */
  private static final String POD_FIELD = "POD";
  private static final String CLIENT_FIELD = "Client";
  private static final String INCIDENTAL_CHARGE = "Incidental";
  private static final String OTHER_CHARGE = "Other";

  /**
   * Each cap must equal the number of repeated groups spelled out in the header: three touchpoint
   * detention groups and three touchpoint loading/unloading groups share this value.
   */
  private static final Integer TOUCHPOINT_CWH_MAX_COUNT = 3;
  /**
   * Header has three incidental and four other charge triplets, matching this cap and the next
   * one.
   */
  private static final Integer INCIDENTAL_CHARGE_MAX_COUNT = 3;
  private static final Integer OTHER_CHARGE_MAX_COUNT = 4;
  /**
   * Header lists six POD reading pairs, six client reading pairs and six document triplets,
   * matching these three caps.
   */
  private static final Integer POD_FIELD_MAX_COUNT = 6;
  private static final Integer CLIENT_FIELD_MAX_COUNT = 6;
  private static final Integer DOCUMENT_MAX_COUNT = 6;
  /**
   * Used instead of a null so that a missing value still produces an empty cell between two
   * separators.
   */
  private static final String EMPTY_STRING = "";

  @Override
  public String addHeaderLine() {
    // Column order here is the contract handleRow must follow cell for cell. A double comma marks
    // the blank column that handleRow or a repeating builder inserts after each group. "Trip ID"
    // is filled from the journey id, and the "(Pilot App)" columns are filled from the
    // prime-prefixed detention getters.
    return "Book ID,Trip ID,Trip Code,Client Code,Status,Trip Start Date and Time,Trip End Date and Time,"
        + "Client Route,Origin CWH,Touchpoint CWH,Destination CWH,Vehicle Number,Vehicle Type,LR Date,GR Number,,"
        + "Contract Route Id,Contract Id,Contract Route,Route Type,Freight Type,Origin City,Touchpoint Cities,"
        + "Destination City,Freight Charge Basis,Freight Charge Per Uom,Uom Quantity,Freight Charge,,"
        + "Fuel Surcharge Applicability,Clause Type,Fuel % Component,Mileage(kmpl),Base Diesel Rate Type,"
        + "Base Diesel Rate  Derivation,Base Diesel Rate Date,Diesel Rate Cities Applicable,"
        + "Billing Diesel Rate Derivation,Period Type,Specific Days of Period,Billing Diesel Rate Date,"
        + "Diesel Rate Source,Tolerance Band Applicability,Tolerance Band Type,Tolerance Band Amount,"
        + " Diesel Rate Difference,Tolerance Band Hit, Fuel Surcharge,,"
        + "Detention Applicability,Detention Calculation Type,Rate,Loading CWH,CWH Exclusion Hours,"
        + "Loading Check-in Date and Time(POD),Loading Check-out Date and Time(POD),"
        + "Loading Check-in Date and Time(Pilot App),Loading Check-out Date and Time(Pilot App),"
        + "Loading Detention Hours(POD),Loading Detention Hours(Pilot App),Loading Detention Billable Hours(POD),"
        + "Loading Detention Billable Hours(Pilot App),Loading Detention Charges(POD),"
        + "Loading Detention Charges(Pilot App),Loading Detention Charges(Manual Input),"
        + "Loading Detention Charges Applicable,,"
        + "Detention Applicability,Detention Calculation Type,Rate,Touchpoint CWH,CWH Exclusion Hours,"
        + "Touchpoint Check-in Date and Time(POD),Touchpoint Check-out Date and Time(POD),"
        + "Touchpoint Check-in Date and Time(Pilot App),Touchpoint Check-out Date and Time(Pilot App),"
        + "Touchpoint Detention Hours(POD),Touchpoint Detention Hours(Pilot App),"
        + "Touchpoint Detention Billable Hours(POD),Touchpoint Detention Billable Hours(Pilot App),"
        + "Touchpoint Detention Charges(POD),Touchpoint Detention Charges(Pilot App),"
        + "Touchpoint Detention Charges(Manual Input),Touchpoint Detention Charges Applicable,,"
        + "Detention Applicability,Detention Calculation Type,Rate,Touchpoint CWH,CWH Exclusion Hours,"
        + "Touchpoint Check-in Date and Time(POD),Touchpoint Check-out Date and Time(POD),"
        + "Touchpoint Check-in Date and Time(Pilot App),Touchpoint Check-out Date and Time(Pilot App),"
        + "Touchpoint Detention Hours(POD),Touchpoint Detention Hours(Pilot App),"
        + "Touchpoint Detention Billable Hours(POD),Touchpoint Detention Billable Hours(Pilot App),"
        + "Touchpoint Detention Charges(POD),Touchpoint Detention Charges(Pilot App),"
        + "Touchpoint Detention Charges(Manual Input),Touchpoint Detention Charges Applicable,,"
        + "Detention Applicability,Detention Calculation Type,Rate,Touchpoint CWH,CWH Exclusion Hours,"
        + "Touchpoint Check-in Date and Time(POD),Touchpoint Check-out Date and Time(POD),"
        + "Touchpoint Check-in Date and Time(Pilot App),Touchpoint Check-out Date and Time(Pilot App),"
        + "Touchpoint Detention Hours(POD),Touchpoint Detention Hours(Pilot App),"
        + "Touchpoint Detention Billable Hours(POD),Touchpoint Detention Billable Hours(Pilot App),"
        + "Touchpoint Detention Charges(POD),Touchpoint Detention Charges(Pilot App),"
        + "Touchpoint Detention Charges(Manual Input),Touchpoint Detention Charges Applicable,,"
        + "Detention Applicability,Detention Calculation Type,Rate,Unloading CWH,CWH Exclusion Hours,"
        + "Unloading Check-in Date and Time(POD),Unloading Check-out Date and Time(POD),"
        + "Unloading Check-in Date and Time(Pilot App),Unloading Check-out Date and Time(Pilot App),"
        + "Unloading Detention Hours(POD),Unloading Detention Hours(Pilot App),"
        + "Unloading Detention Billable Hours(POD),Unloading Detention Billable Hours(Pilot App),"
        + "Unloading Detention Charges(POD),Unloading Detention Charges(Pilot App),"
        + "Unloading Detention Charges(Manual Input),Unloading Detention Charges Applicable,,"
        + "Loading Charges Applicability,Loading CWH,Loading CWH Charge Type,Loading CWH Uom Type,"
        + "Loading CWH Uom Rate,Loading CWH Uom Quantity,Loading CWH Charges(Fixed),Loading CWH Charges(POD),"
        + "Loading Charges Applicable,,"
        + "Unloading Charges Applicability,Unloading CWH,Unloading CWH Charge Type,Unloading CWH Uom Type,"
        + "Unloading CWH Uom Rate,Unloading CWH Uom Quantity,Unloading CWH Charges(Fixed),"
        + "Unloading CWH Charges(POD),Unloading Charges Applicable,,"
        + "Touchpoint CWH,Activity Type,Loading Charges Applicability,Unloading Charges Applicability,"
        + "Loading/Unloading CWH Charge Type,Loading/Unloading CWH Uom Type,Loading/Unloading CWH Uom Rate,"
        + "Loading/Unloading CWH Uom Quantity,Loading/Unloading CWH Charges(Fixed),"
        + "Loading/Unloading CWH Charges(POD),Loading/Unloading Charges Applicable,,"
        + "Touchpoint CWH,Activity Type,Loading Charges Applicability,Unloading Charges Applicability,"
        + "Loading/Unloading CWH Charge Type,Loading/Unloading CWH Uom Type,Loading/Unloading CWH Uom Rate,"
        + "Loading/Unloading CWH Uom Quantity,Loading/Unloading CWH Charges(Fixed),"
        + "Loading/Unloading CWH Charges(POD),Loading/Unloading Charges Applicable,,"
        + "Touchpoint CWH,Activity Type,Loading Charges Applicability,Unloading Charges Applicability,"
        + "Loading/Unloading CWH Charge Type,Loading/Unloading CWH Uom Type,Loading/Unloading CWH Uom Rate,"
        + "Loading/Unloading CWH Uom Quantity,Loading/Unloading CWH Charges(Fixed),"
        + "Loading/Unloading CWH Charges(POD),Loading/Unloading Charges Applicable,,"
        + "Multiple Pickup/Delivery Charge Applicability,Rate per Pickup/Delivery,Additional CWH count,"
        + "Multiple Pickup/Delivery Charges Applicable,,"
        + "Green Tax Applicability(Contract),Green Tax Applicability(Route),Entry Type in Delhi,"
        + "Green Tax Charges,,"
        + "Incidental Charge Field 1-Name,Charge Field 1-Description,Charge Field 1-Charge Amount,"
        + "Incidental Charge Field 2-Name,Charge Field 2-Description,Charge Field 2-Charge Amount,"
        + "Incidental Charge Field 3-Name,Charge Field 3-Description,Charge Field 3-Charge Amount,,"
        + "Other Charge Field 1-Name,Charge Field 1-Description,Charge Field 1-Charge Amount,"
        + "Other Charge Field 2-Name,Other Field 2-Description,Charge Field 2-Charge Amount,"
        + "Other Charge Field 3-Name,Charge Field 3-Description,Charge Field 3-Charge Amount,"
        + "Other Charge Field 4-Name,Charge Field 4-Description,Charge Field 4-Charge Amount,,"
        + "Custom POD Reading Field 1-Name,Custom POD Reading Field 1-Value,"
        + "Custom POD Reading Field 2-Name,Custom POD Reading Field 2-Value,"
        + "Custom POD Reading Field 3-Name,Custom POD Reading Field 3-Value,"
        + "Custom POD Reading Field 4-Name,Custom POD Reading Field 4-Value,"
        + "Custom POD Reading Field 5-Name,Custom POD Reading Field 5-Value,"
        + "Custom POD Reading Field 6-Name,Custom POD Reading Field 6-Value,,"
        + "Custom Client Reading Field 1-Name,Custom Client Reading Field 1-Value,"
        + "Custom Client Reading Field 2-Name,Custom Client Reading Field 2-Value,"
        + "Custom Client Reading Field 3-Name,Custom Client Reading Field 3-Value,"
        + "Custom Client Reading Field 4-Name,Custom Client Reading Field 4-Value,"
        + "Custom Client Reading Field 5-Name,Custom Client Reading Field 5-Value,"
        + "Custom Client Reading Field 6-Name,Custom Client Reading Field 6-Value,,"
        + "Custom Document 1-Name,Custom Document 1-Status,Custom Document 1-Uploaded At,"
        + "Custom Document 2-Name,Custom Document 2-Status,Custom Document 2-Uploaded At,"
        + "Custom Document 3-Name,Custom Document 3-Status,Custom Document 3-Uploaded At,"
        + "Custom Document 4-Name,Custom Document 4-Status,Custom Document 4-Uploaded At,"
        + "Custom Document 5-Name,Custom Document 5-Status,Custom Document 5-Uploaded At,"
        + "Custom Document 6-Name,Custom Document 6-Status,Custom Document 6-Uploaded At";
  }

  @Override
  public String handleRow(Object obj, String context) {

    // A null obj also fails instanceof, so null and any other type are both rejected with an
    // INTERNAL_ERROR exception rather than producing a partial row.
    if (!(obj instanceof TripBookReportDetailDto)) {
      log.error("Unknown object passed down to tripBookExportService. Returning...");
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Internal error while handling rows!");
    }

    TripBookReportDetailDto dto = (TripBookReportDetailDto) obj;
    // StringBuffer is used here and in every builder; each builder returns a String that is
    // appended, so no buffer is shared between calls.
    StringBuffer buffer = new StringBuffer();

    // Book ID is appended as is, with no escaping; the following separator closes that first cell.
    buffer.append(dto.getTripBookId()).append(CSV_SEPERATOR);
    // Each builder already ends its last cell with a comma; this extra one creates the empty
    // column the header shows as ",," after GR Number.
    buffer.append(appendStaticInfo(dto.getTripBookStaticInfo())).append(CSV_SEPERATOR);
    buffer.append(appendBasicFreightInfo(dto.getBasicFreightInfo())).append(CSV_SEPERATOR);
    // Fuel surcharge writes 19 cells, one per header column from applicability through Fuel
    // Surcharge, then this comma adds the blank column.
    buffer.append(appendFuelSurchargeInfo(dto.getFuelSurchargeInfo())).append(CSV_SEPERATOR);

    // The loading and unloading detention sections share one builder that writes 17 cells; the
    // header labels differ but the layout is identical.
    buffer.append(appendLoadingUnloadingDetentionInfoDto(dto.getLoadingDetentionInfo()))
          .append(CSV_SEPERATOR);
    // No separator is added here because the touchpoint builder already appends a blank column
    // after every entry and after every padded slot.
    buffer.append(appendTouchpointDetentionInfoDto(dto.getTouchpointDetentionInfo()));
    buffer.append(appendLoadingUnloadingDetentionInfoDto(dto.getUnloadingDetentionInfo()))
          .append(CSV_SEPERATOR);

    // Loading and unloading charge sections share one builder; the warehouse type only decides
    // which applicability getter fills the first cell.
    buffer.append(appendLoadingUnloadingInfoDto(dto.getLoadingInfo(), ClientWarehouseType.LOADING))
          .append(CSV_SEPERATOR);
    buffer.append(appendLoadingUnloadingInfoDto(dto.getUnloadingInfo(),ClientWarehouseType.UNLOADING))
          .append(CSV_SEPERATOR);
    // Like the touchpoint detention section, this one supplies its own trailing blank columns, so
    // nothing is appended after it.
    buffer.append(appendTouchpointLoadingUnloadingInfoDto(dto.getTouchpointLoadingUnloadingInfo()));

    buffer.append(appendMultiplePickupDeliveryInfoDto(dto.getMultiplePickupDeliveryInfo()))
        .append(CSV_SEPERATOR);
    buffer.append(appendGreenTaxInfoDto(dto.getGreenTaxInfo()))
        .append(CSV_SEPERATOR);
    // Incidental and other charges use the same builder with different caps; that builder adds no
    // per-entry blank column, so the single comma appended here is the group's only gap.
    buffer.append(appendIncidentalChargeInfoDto(dto.getIncidentalChargeInfo(),
        INCIDENTAL_CHARGE_MAX_COUNT, INCIDENTAL_CHARGE))
        .append(CSV_SEPERATOR);
    buffer.append(appendIncidentalChargeInfoDto(dto.getOtherChargeInfo(),
        OTHER_CHARGE_MAX_COUNT, OTHER_CHARGE))
        .append(CSV_SEPERATOR);
    // POD and client custom fields share one builder; the label argument only changes the log text
    // when the cap is exceeded.
    buffer.append(appendCustomFieldInfoDto(dto.getCustomPodFieldInfo(),
        POD_FIELD_MAX_COUNT, POD_FIELD))
        .append(CSV_SEPERATOR);
    buffer.append(appendCustomFieldInfoDto(dto.getCustomClientFieldInfo(),
        CLIENT_FIELD_MAX_COUNT, CLIENT_FIELD))
        .append(CSV_SEPERATOR);
    // Documents are the last group, so no blank column follows; the row ends with the comma after
    // the final document cell or padded cell.
    buffer.append(appendDocumentInfoDto(dto.getDocumentInfo()));

    return buffer.toString();
  }

  /**
   * Writes 14 cells, Trip ID through GR Number. staticInfo must be non-null because its getters
   * are called without a check.
   */
  private String appendStaticInfo(TripBookStaticInfoDto staticInfo) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(staticInfo.getJourneyId()).append(CSV_SEPERATOR);
    // escapeCsv wraps the value in double quotes, doubling any inner quotes, when it contains a
    // comma, quote or line break, so a trip code such as A,B stays one cell as "A,B".
    buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(staticInfo.getTripCode()))).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getClientCode())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getTripBookStatus())).append(CSV_SEPERATOR);
    // A missing start or end time becomes an empty cell rather than the text "null", keeping the
    // following columns in place.
    buffer.append(staticInfo.getTripStartTime() != null ? staticInfo.getTripStartTime().toString(
        DATE_TIME_FORMAT) : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(staticInfo.getTripEndTime() != null
        ? staticInfo.getTripEndTime().toString(DATE_TIME_FORMAT) : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getClientRoute())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getOriginCwh())).append(CSV_SEPERATOR);
    // The touchpoint CWH value goes through escapeCsv because it can hold several values; other
    // CWH codes here are written unescaped.
    buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(staticInfo.getTouchpointCwh())))
        .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getDestinationCwh())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getVehicleNumber())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(staticInfo.getVehicleType())).append(CSV_SEPERATOR);
    // Several LR dates are formatted and joined with commas into one cell; escapeCsv then quotes
    // the joined string, so two dates appear as one quoted cell instead of spilling into the GR
    // Number column.
    if (!CollectionUtils.isEmpty(staticInfo.getLrDates())) {
      String lrDates = staticInfo.getLrDates().stream()
          .map(dt -> dt.toString(DATE_FORMAT)).collect(Collectors.joining(","));
      buffer.append(StringEscapeUtils.escapeCsv(lrDates)).append(CSV_SEPERATOR);
    } else {
      // An empty or null list still writes its separator so the column count stays fixed.
      buffer.append(CSV_SEPERATOR);
    }
    if (!CollectionUtils.isEmpty(staticInfo.getGrNumbers())) {
      // GR numbers are joined the same way: ["G1","G2"] becomes G1,G2 and, after escaping, "G1,G2"
      // in a single cell.
      String grNumbers = staticInfo.getGrNumbers().stream()
          .collect(Collectors.joining(","));
      buffer.append(StringEscapeUtils.escapeCsv(grNumbers)).append(CSV_SEPERATOR);
    } else {
      buffer.append(CSV_SEPERATOR);
    }

    return buffer.toString();
  }

  /**
   * Writes the 12 contract and freight cells; basicFreightInfo must be non-null.
   */
  private String appendBasicFreightInfo(BasicFreightInfoDto basicFreightInfo) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getContractRouteCode()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getContractCode()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getContractRoute())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getRouteType())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getFreightType())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getOriginCity())).append(CSV_SEPERATOR);
    // Touchpoint cities are escaped because a comma-separated city list would otherwise split
    // across columns.
    buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(basicFreightInfo.getTouchpointCities())))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getDestinationCity()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(basicFreightInfo.getFreightChargeBasis()))
          .append(CSV_SEPERATOR);
    // Numeric values are appended through their string form when present and as an empty cell when
    // null; this same pattern repeats for every nullable number in the builders below.
    buffer.append(
        basicFreightInfo.getFreightChargePerUom() != null ? basicFreightInfo.getFreightChargePerUom() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        basicFreightInfo.getUomQuantity() != null ? basicFreightInfo.getUomQuantity() : "")
        .append(CSV_SEPERATOR);
    buffer.append(
        basicFreightInfo.getFreightCharges() != null ? basicFreightInfo.getFreightCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);

    return buffer.toString();
  }

  /**
   * Writes 19 fuel surcharge cells in header order; fuelSurchargeInfo must be non-null.
   */
  private String appendFuelSurchargeInfo(FuelSurchargeInfoDto fuelSurchargeInfo) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getFuelSurchargeApplicability()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getClauseType()))
          .append(CSV_SEPERATOR);
    buffer.append(fuelSurchargeInfo.getFuelComponent() != null ? fuelSurchargeInfo.getFuelComponent() : "")
          .append(CSV_SEPERATOR);
    buffer.append(
        fuelSurchargeInfo.getMileage() != null ? fuelSurchargeInfo.getMileage() : "")
        .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getDieselBaseRateType()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getDieselBaseRateDerivation()))
          .append(CSV_SEPERATOR);
    // The base rate date text is only added when present, but the separator below is written in
    // both cases, so a null date still leaves one empty cell.
    if (fuelSurchargeInfo.getDieselBaseRateDate() != null) {
      buffer
          .append(fuelSurchargeInfo.getDieselBaseRateDate().toString(DATE_FORMAT));
    }
    buffer.append(CSV_SEPERATOR);
    // Applicable cities and, further down, specific period days are escaped because they may hold
    // comma-separated lists.
    buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(fuelSurchargeInfo.getDieselRateApplicableCities())))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getDieselBillingRateDerivation()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getDieselBillingPeriodType()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(fuelSurchargeInfo.getSpecificPeriodDays())))
          .append(CSV_SEPERATOR);
    // Billing rate dates can be a list; they are formatted, joined with commas and quoted into one
    // cell, or left as an empty cell when the list is null or empty.
    if (!CollectionUtils.isEmpty(fuelSurchargeInfo.getDieselBillingRateDate())) {
      String billingDates = fuelSurchargeInfo
          .getDieselBillingRateDate()
          .stream()
          .map(dt -> dt.toString(DATE_FORMAT))
          .collect(Collectors.joining(","));
      buffer.append(StringEscapeUtils.escapeCsv(billingDates))
            .append(CSV_SEPERATOR);
    } else {
      buffer.append(CSV_SEPERATOR);
    }
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getDieselRateSource())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getToleranceApplicability()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(fuelSurchargeInfo.getToleranceType()))
          .append(CSV_SEPERATOR);
    buffer.append(
        fuelSurchargeInfo.getToleranceAmount() != null ? fuelSurchargeInfo.getToleranceAmount() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        fuelSurchargeInfo.getDieselRateDifference() != null ? fuelSurchargeInfo
            .getDieselRateDifference() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(fuelSurchargeInfo.getToleranceHit() != null ? fuelSurchargeInfo.getToleranceHit() : "")
          .append(CSV_SEPERATOR);
    buffer.append(
        fuelSurchargeInfo.getFuelSurcharge() != null ? fuelSurchargeInfo.getFuelSurcharge() : EMPTY_STRING)
        .append(CSV_SEPERATOR);

    return buffer.toString();
  }

  /**
   * Writes 17 cells for one detention record, used directly for loading and unloading and once per
   * entry by the touchpoint builder; detention must be non-null. The returned string ends with a
   * comma but carries no blank group column.
   */
  private String appendLoadingUnloadingDetentionInfoDto(DetentionInfoDto detention) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(StringUtils.esacapeNull(detention.getDetentionApplicability()))
          .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(detention.getDetentionCalculationType()))
          .append(CSV_SEPERATOR);
    buffer.append(
        detention.getRate() != null ? detention.getRate() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(detention.getCwhCode())).append(CSV_SEPERATOR);
    buffer.append(
        detention.getCwhExclusionHours() != null ? detention.getCwhExclusionHours() : "")
        .append(CSV_SEPERATOR);
    // Four timestamps follow: POD check-in/out, then the prime check-in/out, which fill the
    // header's "Pilot App" columns; each null becomes an empty cell.
    buffer.append(detention.getPodCheckInTime() != null ? detention.getPodCheckInTime().toString(
        DATE_TIME_FORMAT) : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(detention.getPodCheckOutTime() != null ? detention.getPodCheckOutTime().toString(
        DATE_TIME_FORMAT) : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(detention.getPrimeCheckInTime() != null ? detention.getPrimeCheckInTime().toString(
        DATE_TIME_FORMAT) : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(detention.getPrimeCheckOutTime() != null ? detention.getPrimeCheckOutTime().toString(
        DATE_TIME_FORMAT) : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    // Hours, billable hours and charges each come in POD and prime pairs, followed by the manual
    // charge and the applicable charge, in the same order as the header.
    buffer.append(
        detention.getPodDetentionHours() != null ? detention.getPodDetentionHours() : "")
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getPrimeDetentionHours() != null ? detention.getPrimeDetentionHours() : "")
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getPodBillableDetentionHours() != null ? detention.getPodBillableDetentionHours() : "")
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getPrimeBillableDetentionHours() != null ? detention.getPrimeBillableDetentionHours() : "")
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getPodDetentionCharges() != null ? detention.getPodDetentionCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getPrimeDetentionCharges() != null ? detention.getPrimeDetentionCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getManualDetentionCharges() != null ? detention.getManualDetentionCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        detention.getDetentionChargesApplicable() != null ? detention.getDetentionChargesApplicable() : EMPTY_STRING)
        .append(CSV_SEPERATOR);

    return buffer.toString();
  }

  /**
   * Writes up to TOUCHPOINT_CWH_MAX_COUNT detention groups, each followed by a blank column, and
   * then pads the unused slots so the section always spans the three header groups. A null list is
   * treated as empty and yields only padding.
   */
  private String appendTouchpointDetentionInfoDto(List<DetentionInfoDto> detentions) {
    StringBuffer buffer = new StringBuffer();

    int count = 0;
    if (detentions != null) {
      for (DetentionInfoDto detention : detentions) {
        // Entries beyond the cap are dropped after an info log; the loop stops instead of counting
        // them.
        if (count >= TOUCHPOINT_CWH_MAX_COUNT) {
          log.info("More than {} touchpoint Detention CWH entries.", TOUCHPOINT_CWH_MAX_COUNT);
          break;
        }
        buffer.append(appendLoadingUnloadingDetentionInfoDto(detention));
        // The extra comma after each 17-cell group is the blank column that the header shows after
        // "Touchpoint Detention Charges Applicable".
        buffer.append(CSV_SEPERATOR);
        count++;
      }
    }

    // Padding per missing slot uses the declared field count of DetentionInfoDto minus one as the
    // group width. For example, if the class declared 18 fields and one entry was written, this
    // pads (18-1)*2 + 2 = 36 cells. Adding any field to that class changes the width.
    buffer
        .append(appendEmptyFields(getFieldCount(DetentionInfoDto.class) - 1, TOUCHPOINT_CWH_MAX_COUNT,
            count));

    return buffer.toString();
  }

  /**
   * Writes the 9 charge cells for the loading or unloading CWH; infoDto must be non-null.
   */
  private String appendLoadingUnloadingInfoDto(LoadingUnloadingInfoDto infoDto,
      ClientWarehouseType cwhType) {
    StringBuffer buffer = new StringBuffer();

    // For LOADING the loading applicability fills the first cell; any other type, here UNLOADING,
    // takes the unloading applicability. The remaining eight cells are the same for both.
    if (cwhType.equals(ClientWarehouseType.LOADING)) {
      buffer.append(StringUtils.esacapeNull(infoDto.getLoadingChargeApplicability())).append(CSV_SEPERATOR);
    } else {
      buffer.append(StringUtils.esacapeNull(infoDto.getUnloadingChargeApplicability())).append(CSV_SEPERATOR);
    }
    buffer.append(StringUtils.esacapeNull(infoDto.getCwhCode())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(infoDto.getChargeType())).append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(infoDto.getUomType())).append(CSV_SEPERATOR);
    buffer.append(
        infoDto.getRate() != null ? infoDto.getRate() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        infoDto.getUomQuantity() != null ? infoDto.getUomQuantity() : "")
        .append(CSV_SEPERATOR);
    buffer.append(
        infoDto.getFixedCharges() != null ? infoDto.getFixedCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        infoDto.getPodCharges() != null ? infoDto.getPodCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    buffer.append(
        infoDto.getChargesApplicable() != null ? infoDto.getChargesApplicable() : EMPTY_STRING)
        .append(CSV_SEPERATOR);

    return buffer.toString();
  }

  /**
   * Writes up to three touchpoint charge groups of 11 cells, each followed by a blank column, then
   * pads the unused slots. A null list yields padding only.
   */
  private String appendTouchpointLoadingUnloadingInfoDto(List<LoadingUnloadingInfoDto> infoDtos) {
    StringBuffer buffer = new StringBuffer();

    int count = 0;
    if (infoDtos != null) {
      for (LoadingUnloadingInfoDto dto : infoDtos) {
        // Extra entries past the cap are skipped after logging, as in the touchpoint detention
        // builder.
        if (count >= TOUCHPOINT_CWH_MAX_COUNT) {
          log.info("More than {} touchpoint Detention CWH entries.", TOUCHPOINT_CWH_MAX_COUNT);
          break;
        }
        // Unlike the loading and unloading builder, each touchpoint group carries both
        // applicability values plus the CWH type, matching the header's "Activity Type" column.
        buffer.append(StringUtils.esacapeNull(dto.getCwhCode())).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(dto.getCwhType())).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(dto.getLoadingChargeApplicability())).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(dto.getUnloadingChargeApplicability())).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(dto.getChargeType())).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(dto.getUomType())).append(CSV_SEPERATOR);
        buffer
            .append(dto.getRate() != null ? dto.getRate() : (EMPTY_STRING))
            .append(CSV_SEPERATOR);
        buffer
            .append(dto.getUomQuantity() != null ? dto.getUomQuantity() : "")
            .append(CSV_SEPERATOR);
        buffer
            .append(dto.getFixedCharges() != null ? dto.getFixedCharges() : (EMPTY_STRING))
            .append(CSV_SEPERATOR);
        buffer
            .append(dto.getPodCharges() != null ? dto.getPodCharges() : (EMPTY_STRING))
            .append(CSV_SEPERATOR);
        buffer
            .append(dto.getChargesApplicable() != null ? dto.getChargesApplicable() : (EMPTY_STRING))
            .append(CSV_SEPERATOR);
        // The blank column after each group matches the header's ",," after "Loading/Unloading
        // Charges Applicable".
        buffer.append(CSV_SEPERATOR);
        count++;
      }
    }

    // Here the full declared field count of LoadingUnloadingInfoDto is used as the group width,
    // with no minus one, so the padding only matches the 11 written cells while the class declares
    // exactly 11 fields.
    buffer.append(appendEmptyFields(getFieldCount(LoadingUnloadingInfoDto.class),
        TOUCHPOINT_CWH_MAX_COUNT, count));

    return buffer.toString();
  }

  /**
   * Writes 4 cells: applicability, rate per pickup/delivery, additional CWH count and the
   * resulting charge; the DTO must be non-null.
   */
  private String appendMultiplePickupDeliveryInfoDto(
      MultiplePickupDeliveryInfoDto multiplePickupDeliveryInfo) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(StringUtils.esacapeNull(multiplePickupDeliveryInfo.getApplicability())).append(CSV_SEPERATOR);
    buffer
        .append(multiplePickupDeliveryInfo.getRate() != null ? multiplePickupDeliveryInfo.getRate() : EMPTY_STRING)
        .append(CSV_SEPERATOR);
    // The CWH count goes through the same esacapeNull call used for text values rather than the
    // null-check ternary used for numbers.
    buffer.append(StringUtils.esacapeNull(multiplePickupDeliveryInfo.getCwhCodeCount())).append(CSV_SEPERATOR);
    buffer
        .append(multiplePickupDeliveryInfo.getPickupDeliveryCharges() != null ? multiplePickupDeliveryInfo
            .getPickupDeliveryCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);

    return buffer.toString();
  }

  /**
   * Writes 4 green-tax cells: contract and route applicability, entry type and charges;
   * greenTaxInfo must be non-null.
   */
  private String appendGreenTaxInfoDto(GreenTaxInfoDto greenTaxInfo) {
    StringBuffer buffer = new StringBuffer();

    buffer
        .append(greenTaxInfo.getGreenTaxContractApplicability() != null ? greenTaxInfo
            .getGreenTaxContractApplicability() : "")
        .append(CSV_SEPERATOR);
    buffer
        .append(greenTaxInfo.getGreenTaxContractRouteApplicability() != null ? greenTaxInfo
            .getGreenTaxContractRouteApplicability() : "")
        .append(CSV_SEPERATOR);
    buffer.append(StringUtils.esacapeNull(greenTaxInfo.getEntryType())).append(CSV_SEPERATOR);
    buffer
        .append(greenTaxInfo.getCharges() != null ? greenTaxInfo.getCharges() : EMPTY_STRING)
        .append(CSV_SEPERATOR);

    return buffer.toString();
  }

  /**
   * Writes up to maxCount name/description/amount triplets without blank columns between them,
   * then pads the remaining slots; handleRow adds the single blank column after the whole group.
   */
  private String appendIncidentalChargeInfoDto(
      List<IncidentalAndOtherChargeInfoDto> infoDtos, Integer maxCount, String incidentalOrOther) {
    StringBuffer buffer = new StringBuffer();

    int count = 0;
    if (infoDtos != null) {
      for (IncidentalAndOtherChargeInfoDto dto : infoDtos) {
        // maxCount is the cap passed in (3 for incidental, 4 for other); the label is only used in
        // the log line.
        if (count >= maxCount) {
          log.info("More than {} {} charge entries.", maxCount, incidentalOrOther);
          break;
        }

        // Names and descriptions are free text, so both are escaped to keep embedded commas or
        // quotes inside their cell.
        buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(dto.getChargeName()))).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(dto.getChargeDescription()))).append(CSV_SEPERATOR);
        buffer
            .append(dto.getChargeValue() != null ? dto.getChargeValue() : EMPTY_STRING)
            .append(CSV_SEPERATOR);

        count++;
      }
    }

    // Uses the one-argument padding overload, so no extra blank is added per missing slot. If the
    // DTO declared 3 fields and one of 3 incidental entries was written, this pads 3*(3-1) = 6
    // cells. Because the loop stops at maxCount, the multiplier never goes negative.
    buffer.append(appendEmptyFields(getFieldCount(IncidentalAndOtherChargeInfoDto.class) * (maxCount - count)));
    return buffer.toString();
  }

  /**
   * Writes up to maxCount name/value pairs, both escaped, then pads missing pairs with empty
   * cells; a null list gives a full row of empty pairs.
   */
  private String appendCustomFieldInfoDto(List<CustomFieldInfoDto> infoDtos, Integer maxCount,
      String podOrCient) {
    StringBuffer buffer = new StringBuffer();

    int count = 0;
    if (infoDtos != null) {
      for (CustomFieldInfoDto dto : infoDtos) {
        if (count >= maxCount) {
          log.info("More than {} custom {} field entries.", maxCount, podOrCient);
          break;
        }

        buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(dto.getFieldName()))).append(CSV_SEPERATOR);
        buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(dto.getFieldValue()))).append(CSV_SEPERATOR);

        count++;
      }
    }
    // Padding is the declared field count of CustomFieldInfoDto times the missing pairs, with no
    // per-pair blank column, for example 2*(6-4) = 4 cells when four fields exist and the class
    // declares two fields.
    buffer.append(appendEmptyFields(getFieldCount(CustomFieldInfoDto.class) * (maxCount - count)));
    return buffer.toString();
  }

  /**
   * Writes up to six name/status/uploaded-at triplets and pads the rest, so the row always reaches
   * the last header column.
   */
  private String appendDocumentInfoDto(List<DocumentInfoDto> documentInfoDtos) {
    StringBuffer buffer = new StringBuffer();

    int count = 0;
    if (documentInfoDtos != null) {
      for (DocumentInfoDto dto : documentInfoDtos) {
        if (count >= DOCUMENT_MAX_COUNT) {
          log.info("More than {} documents.", DOCUMENT_MAX_COUNT);
          break;
        }

        buffer.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(dto.getDocumentName())))
              .append(CSV_SEPERATOR);
        // Status is passed through the project's StringUtils.escapeCsv rather than the
        // esacapeNull/StringEscapeUtils pair used for the document name.
        buffer
            .append(StringUtils.escapeCsv(dto.getStatus()))
            .append(CSV_SEPERATOR);
        // A missing upload time becomes an empty cell; present times use the 24-hour date-time
        // pattern.
        buffer
            .append(dto.getUploadedTimestamp() != null ? dto.getUploadedTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING)
            .append(CSV_SEPERATOR);

        count++;
      }
    }
    // Six-slot padding uses the declared field count of DocumentInfoDto, the same per-slot width
    // rule as the charge and custom-field sections.
    buffer.append(appendEmptyFields(getFieldCount(DocumentInfoDto.class) * (DOCUMENT_MAX_COUNT - count)));
    return buffer.toString();
  }

  /**
   * Padding for sections whose groups are separated by blank columns. Each missing slot
   * contributes its field width plus one extra cell. For example, a width of 11 with 3 allowed and
   * 1 present gives 11*2 + 2 = 24 empty cells.
   */
  private String appendEmptyFields(Integer fieldCountPerDto, Integer maxCountAllowed,
      Integer count) {
    // count never exceeds maxCountAllowed because callers stop their loops at the cap, so
    // missingDtoCount is zero or positive.
    Integer missingDtoCount = maxCountAllowed - count;
    // one extra separator per missing entry, matching the blank column between groups
    Integer totalEmptyFieldCount = fieldCountPerDto * missingDtoCount + missingDtoCount;

    return appendEmptyFields(totalEmptyFieldCount);
  }

  /**
   * Returns count commas, each closing an empty cell; zero or a negative count returns an empty
   * string because the loop body never runs.
   */
  private String appendEmptyFields(Integer count) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < count; i++) {
      buffer.append(EMPTY_STRING).append(CSV_SEPERATOR);
    }
    return buffer.toString();
  }

  /**
   * getDeclaredFields counts every field the class itself declares, including private and static
   * ones but not inherited ones. Adding a constant or serialVersionUID to a DTO therefore widens
   * the padding for its section.
   */
  private Integer getFieldCount(Class clazz) {
    Field[] fields = clazz.getDeclaredFields();
    return fields.length;
  }

}
