/*
 * Imports one parsed row per handleRow call as a market-loaded trip. The row's required columns
 * and its two pit stop codes are checked first, the pit stops against the keys of the cached prime
 * location map. Then the columns are mapped into a MarketLoadedTripBookDto: dates and times are
 * read in the Asia/Kolkata zone, numbers are parsed, and warehouse visit details are built for the
 * origin, up to four touchpoints and the destination. The DTO then validates itself and goes to
 * TripBookService. After construction the bean registers itself with the import registry under
 * MARKET_TRIP_IMPORT.
 */
package com.dortavik.prime.billing.service.imports.impl;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.cache.ICacheFactory;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedCwhInfo;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedTripBookDto;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.SetUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("marketTripImportHandler")
public class MarketTripImportHandler implements ImportHandler {

  /**
   * Keys passed unchanged to Row.getColumnValue; the date and time keys carry their expected
   * format in parentheses as part of the key text.
   */
  private static final String tripId = "tripid";
  private static final String clientCode = "clientcode";
  private static final String tripStartDate = "tripstartdate(dd/mm/yyyy)";
  private static final String tripEndDate = "tripenddate(dd/mm/yyyy)";
  private static final String originCwh = "origincwh";
  private static final String touchpointCwh1 = "touchpointcwh1";
  private static final String touchpointCwh2 = "touchpointcwh2";
  private static final String touchpointCwh3 = "touchpointcwh3";
  private static final String touchpointCwh4 = "touchpointcwh4";
  private static final String destinationCwh = "destinationcwh";
  private static final String vehicleNumber = "vehiclenumber";
  private static final String lrDates = "lrdates(dd/mm/yyyy)";
  private static final String grNumbers = "grnumbers";
  private static final String contractRouteCode = "contractroutecode";
  private static final String uomQuantity = "uomquantity";
  private static final String uomWeight = "uomweight";
  private static final String originCheckInDate = "origincwhcheckindate(dd/mm/yyyy)";
  private static final String originCheckInTime = "origincwhcheckintime(hh:mm)";
  private static final String originCheckOutDate = "origincwhcheckoutdate(dd/mm/yyyy)";
  private static final String originCheckOutTime = "origincwhcheckouttime(hh:mm)";
  private static final String originDetentionCharges = "origindetentioncharges";
  private static final String originLoadingUnloadingCharges = "originloadingunloadingcharges";
  private static final String touchpointCheckInDate1 = "touchpointcwhcheckindate1(dd/mm/yyyy)";
  private static final String touchpointCheckInTime1 = "touchpointcwhcheckintime1(hh:mm)";
  private static final String touchpointCheckOutDate1 = "touchpointcwhcheckoutdate1(dd/mm/yyyy)";
  private static final String touchpointCheckOutTime1 = "touchpointcwhcheckouttime1(hh:mm)";
  private static final String touchpointDetentionCharges1 = "touchpointdetentioncharges1";
  private static final String touchpointLoadingUnloadingCharges1 =
      "touchpointloadingunloadingcharges1";
  private static final String touchpointCheckInDate2 = "touchpointcwhcheckindate2(dd/mm/yyyy)";
  private static final String touchpointCheckInTime2 = "touchpointcwhcheckintime2(hh:mm)";
  private static final String touchpointCheckOutDate2 = "touchpointcwhcheckoutdate2(dd/mm/yyyy)";
  private static final String touchpointCheckOutTime2 = "touchpointcwhcheckouttime2(hh:mm)";
  private static final String touchpointDetentionCharges2 = "touchpointdetentioncharges2";
  private static final String touchpointLoadingUnloadingCharges2 =
      "touchpointloadingunloadingcharges2";
  private static final String touchpointCheckInDate3 = "touchpointcwhcheckindate3(dd/mm/yyyy)";
  private static final String touchpointCheckInTime3 = "touchpointcwhcheckintime3(hh:mm)";
  private static final String touchpointCheckOutDate3 = "touchpointcwhcheckoutdate3(dd/mm/yyyy)";
  private static final String touchpointCheckOutTime3 = "touchpointcwhcheckouttime3(hh:mm)";
  private static final String touchpointDetentionCharges3 = "touchpointdetentioncharges3";
  private static final String touchpointLoadingUnloadingCharges3 =
      "touchpointloadingunloadingcharges3";
  private static final String touchpointCheckInDate4 = "touchpointcwhcheckindate4(dd/mm/yyyy)";
  private static final String touchpointCheckInTime4 = "touchpointcwhcheckintime4(hh:mm)";
  private static final String touchpointCheckOutDate4 = "touchpointcwhcheckoutdate4(dd/mm/yyyy)";
  private static final String touchpointCheckOutTime4 = "touchpointcwhcheckouttime4(hh:mm)";
  private static final String touchpointDetentionCharges4 = "touchpointdetentioncharges4";
  private static final String touchpointLoadingUnloadingCharges4 =
      "touchpointloadingunloadingcharges4";
  private static final String destinationCheckInDate = "destinationcwhcheckindate(dd/mm/yyyy)";
  private static final String destinationCheckInTime = "destinationcwhcheckintime(hh:mm)";
  private static final String destinationCheckOutDate = "destinationcwhcheckoutdate(dd/mm/yyyy)";
  private static final String destinationCheckOutTime = "destinationcwhcheckouttime(hh:mm)";
  private static final String destinationDetentionCharges = "destinationdetentioncharges";
  private static final String destinationLoadingUnloadingCharges =
      "destinationloadingunloadingcharges";
  private static final String noEntryInstances = "noEntryInstances";
  private static final String originPitStop = "originPitStop";
  private static final String destinationPitStop = "destinationPitStop";
  /**
   * Touchpoint code columns in slot order 1 to 4, read by getStringListOfColumns so the code list
   * keeps that order.
   */
  private static final String[] touchPointCwh = {
    touchpointCwh1, touchpointCwh2, touchpointCwh3, touchpointCwh4
  };
  /**
   * Joda patterns; dateFormatter and timeFormatter also appear in the error messages, and
   * dateTimeFormatter parses the joined "date time" string built in convertDateTime(String,
   * String).
   */
  private static final String dateFormatter = "dd/MM/yyyy";
  private static final String timeFormatter = "HH:mm";
  private static final String dateTimeFormatter = "dd/MM/yyyy HH:mm";
  /**
   * Columns rejected when blank before any conversion, so later steps can rely on them being
   * present; every other column may be empty.
   */
  private static final String[] columnsToValidate = {
    tripId,
    clientCode,
    tripStartDate,
    tripEndDate,
    originCwh,
    destinationCwh,
    vehicleNumber,
    contractRouteCode,
    originPitStop,
    destinationPitStop
  };

  @Autowired private ApplicationContext applicationContext;

  @Autowired private ImportHandlerRegistry importJobService;

  @Autowired private TripBookService tripBookService;

  @Autowired private ICacheFactory cacheFactory;

  @PostConstruct
  public void init() {
    // Runs once after injection; from then on the registry can route MARKET_TRIP_IMPORT rows to
    // handleRow.
    importJobService.registerHandler(
        ImportType.MARKET_TRIP_IMPORT,
        (ImportHandler) applicationContext.getBean("marketTripImportHandler"));
  }

  /**
   * Any PrimeBillingException or parse exception thrown here leaves the method before
   * processMarketLoadedTrip runs, so a bad row stores nothing from this call.
   */
  @Transactional
  public void handleRow(Row row, ImportTemplate template, String additionalParam) {

    // Checks run before any parsing, so a row missing a required column fails with a clear message
    // rather than a null or format error later.
    validateRequiredColumns(row, columnsToValidate);
    validatePitStopCodes(row);

    MarketLoadedTripBookDto marketLoadedTripBookDto = new MarketLoadedTripBookDto();

    // market-loaded trips are stored with a "-M" suffix on the trip id
    marketLoadedTripBookDto.setTripId(row.getColumnValue(tripId).concat("-M"));
    marketLoadedTripBookDto.setClientCode(row.getColumnValue(clientCode));
    // Fixed times make the trip cover whole days: the start date becomes 00:00 and the end date
    // 23:59 of that day in Asia/Kolkata. Both dates are required, so neither call returns null
    // here.
    marketLoadedTripBookDto.setTripStartDate(convertDateTime(row.getColumnValue(tripStartDate),
        "00:00"));
    marketLoadedTripBookDto.setTripEndDate(convertDateTime(row.getColumnValue(tripEndDate),
        "23:59"));
    marketLoadedTripBookDto.setOriginCwh(row.getColumnValue(originCwh));
    // Only non-empty touchpoint codes are kept, with gaps closed: codes in slots 1 and 3 give a
    // two-element list.
    marketLoadedTripBookDto.setTouchpointCwh(getStringListOfColumns(row, touchPointCwh));
    marketLoadedTripBookDto.setDestinationCwh(row.getColumnValue(destinationCwh));
    marketLoadedTripBookDto.setVehicleNumber(row.getColumnValue(vehicleNumber));
    // Entries are split on commas and not trimmed, so each must match dd/MM/yyyy exactly; a space
    // after a comma fails the format check and throws.
    marketLoadedTripBookDto.setLrDates(convertLrDates(row.getColumnValue(lrDates)));
    // GR numbers are split on commas and kept as written, untrimmed; an empty column gives an
    // empty list.
    marketLoadedTripBookDto.setGrNumbers(!StringUtils.isEmpty(row.getColumnValue(grNumbers))
        ? Arrays.asList(row.getColumnValue(grNumbers).split(",")) : new ArrayList<>());
    marketLoadedTripBookDto.setContractRouteCode(row.getColumnValue(contractRouteCode));
    // A non-numeric quantity or weight throws NumberFormatException from Double.valueOf rather
    // than a PrimeBillingException.
    marketLoadedTripBookDto.setUomQuantity(parseDouble(row, uomQuantity));
    marketLoadedTripBookDto.setUomWeight(parseDouble(row, uomWeight));
    // Takes the code already copied into the DTO, which is required and non-blank.
    marketLoadedTripBookDto.setOriginCwhInfo(
        convertMarketLoadedCwhInfo(row, originCheckInDate, originCheckInTime, originCheckOutDate,
            originCheckOutTime, originDetentionCharges, originLoadingUnloadingCharges,
            marketLoadedTripBookDto.getOriginCwh()));
    // The touchpoint info list lines up by index with the touchpoint code list set above, as both
    // skip the same empty slots.
    marketLoadedTripBookDto.setTouchpointCwhInfo(convertTouchpointCwhInfo(row));
    marketLoadedTripBookDto.setDestinationCwhInfo(
        convertMarketLoadedCwhInfo(row, destinationCheckInDate, destinationCheckInTime,
            destinationCheckOutDate, destinationCheckOutTime, destinationDetentionCharges,
            destinationLoadingUnloadingCharges, marketLoadedTripBookDto.getDestinationCwh()));
    marketLoadedTripBookDto.setNoEntryInstances(parseInteger(row, noEntryInstances));
    marketLoadedTripBookDto.setOriginPitStop(row.getColumnValue(originPitStop));
    marketLoadedTripBookDto.setDestinationPitStop(row.getColumnValue(destinationPitStop));

    // The DTO's own validate runs only after every column has been converted, so its checks see
    // the final typed values.
    marketLoadedTripBookDto.validate();
    log.info("Market Trip Dto: {}", marketLoadedTripBookDto.toString());
    tripBookService.processMarketLoadedTrip(marketLoadedTripBookDto);
  }

  /**
   * Builds a set of the two codes, so equal origin and destination codes give one element, and
   * throws listing any code that is not a key of the prime location map. For example, with "P1"
   * known and "X9" unknown, only X9 appears in the message.
   */
  private void validatePitStopCodes(Row row) {
    Set<String> pitStops =
        Sets.newHashSet(row.getColumnValue(originPitStop), row.getColumnValue(destinationPitStop));
    // The location map is fetched from the cache factory on every row.
    Set<String> allPrimeLocations = cacheFactory.getPrimeLocationMap().keySet();
    SetUtils.SetView<String> invalidPitStops = SetUtils.difference(pitStops, allPrimeLocations);
    if (!CollectionUtils.isEmpty(invalidPitStops)) {
      throw new PrimeBillingException("Invalid pit stop codes " + invalidPitStops);
    }
  }

  /**
   * Keeps the non-empty values of the given columns in the order of the array.
   */
  private List<String> getStringListOfColumns(Row row, String[] columnNames) {
    List<String> stringList = new ArrayList<>();
    for (String column : columnNames) {
      if (!StringUtils.isEmpty(row.getColumnValue(column))) {
        stringList.add(row.getColumnValue(column));
      }
    }
    return stringList;
  }

  /**
   * Converts a bare date to midnight Asia/Kolkata, or returns null for an empty string. The regex
   * only checks the digit counts, so a value like 31/02/yyyy passes it and then fails inside
   * Joda's parser with Joda's own exception.
   */
  private DateTime convertDateTime(String dateString) {
    log.info("Converting Date: {}", dateString);
    if (!StringUtils.isEmpty(dateString)) {
      if (!dateString.matches("([0-9]{2})/([0-9]{2})/([0-9]{4})")) {
        throw new PrimeBillingException(
            "Date Format Incorrect for " + dateString + ". Use Format: " + dateFormatter);
      }
      DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(dateFormatter)
          .withZone(DateTimeZone.forID("Asia/Kolkata"));
      log.info("Converted Date: {}", dateTimeFormatter.parseDateTime(dateString));
      // The value is parsed twice, once for the log line and once for the result.
      return dateTimeFormatter.parseDateTime(dateString);
    }
    return null;
  }

  /**
   * Returns null unless both parts are non-empty, so a date without a time, or a time without a
   * date, is dropped with no error. Each part is trimmed and joined with a space: date "
   * dd/MM/yyyy" and time "09:30 " become "dd/MM/yyyy 09:30" before the format check.
   */
  private DateTime convertDateTime(String dateString, String timeString) {
    log.info("Converting DateTime: {} {}", dateString, timeString);
    if (!StringUtils.isEmpty(timeString) && !StringUtils.isEmpty(dateString)) {
      String dateTimeString = dateString.trim() + " " + timeString.trim();
      // Hours and minutes need two digits each; "9:30" fails here, while "25:00" passes the regex
      // and is rejected by Joda.
      if (!dateTimeString.matches("([0-9]{2})/([0-9]{2})/([0-9]{4}) ([0-9]{2}):([0-9]{2})")) {
        throw new PrimeBillingException("Date or Time Format Incorrect. Use Format: " + dateFormatter + " for date, and: " + timeFormatter + " for time.");
      }
      DateTimeFormatter formatter = DateTimeFormat.forPattern(dateTimeFormatter)
          .withZone(DateTimeZone.forID("Asia/Kolkata"));
      log.info("Converted DateTime: {}", formatter.parseDateTime(dateTimeString));
      return formatter.parseDateTime(dateTimeString);
    }
    return null;
  }

  /**
   * Empty entries between commas, as in "a,,b", become null in convertDateTime and are skipped;
   * trailing empty entries never appear because String.split drops them.
   */
  private List<DateTime> convertLrDates(String lrDateString) {
    List<DateTime> lrDates = new ArrayList<>();
    if (!StringUtils.isEmpty(lrDateString)) {
      for (String date : lrDateString.split(",")) {
        DateTime convertedDate = convertDateTime(date);
        if (convertedDate != null) {
          lrDates.add(convertedDate);
        }
      }
    }
    return lrDates;
  }

  /**
   * Every parameter except cwhCode is a column key; cwhCode is the warehouse code value itself.
   * Returns null when the code is empty and isNull() reports true for the built info. Throws when
   * the code is empty but isNull() reports false, or when check-out comes before check-in.
   */
  private MarketLoadedCwhInfo convertMarketLoadedCwhInfo(Row row, String checkInDate,
      String checkInTime, String checkOutDate, String checkOutTime,
      String detentionCharges, String loadingUnloadingCharges, String cwhCode) {
    // Logs the column keys passed in, not the row's values.
    log.info("Cwh: {}, checkIn: {} {}, checkOut: {} {}, detention: {}, loadingUnloading: {}",
        cwhCode, checkInDate,
        checkInTime, checkOutDate, checkOutTime, detentionCharges, loadingUnloadingCharges);
    MarketLoadedCwhInfo marketLoadedCwhInfo = new MarketLoadedCwhInfo();
    marketLoadedCwhInfo.setCwhCode(cwhCode);
    marketLoadedCwhInfo.setCheckInTimestamp(
        convertDateTime(row.getColumnValue(checkInDate), row.getColumnValue(checkInTime)));
    marketLoadedCwhInfo.setCheckOutTimestamp(
        convertDateTime(row.getColumnValue(checkOutDate), row.getColumnValue(checkOutTime)));
    marketLoadedCwhInfo.setDetentionCharges(parseBigDecimal(row, detentionCharges));
    marketLoadedCwhInfo.setLoadingUnloadingCharges(parseBigDecimal(row, loadingUnloadingCharges));
    log.info("Cwh Info Dto: {}", marketLoadedCwhInfo.toString());
    // A slot with no warehouse code is allowed only when isNull() reports true for the built info;
    // otherwise its details have no warehouse to belong to.
    if (StringUtils.isEmpty(marketLoadedCwhInfo.getCwhCode())) {
      if (!marketLoadedCwhInfo.isNull()) {
        throw new PrimeBillingException(
            "Client WareHouse Code Missing");
      } else {
        return null;
      }
    }
    // The order is checked only when both timestamps exist; equal check-in and check-out times are
    // accepted.
    if (marketLoadedCwhInfo.getCheckInTimestamp() != null &&
        marketLoadedCwhInfo.getCheckOutTimestamp() != null && marketLoadedCwhInfo
        .getCheckOutTimestamp().getMillis() < marketLoadedCwhInfo.getCheckInTimestamp().getMillis()) {
      throw new PrimeBillingException(
          "Check In Time Needs to be before Check Out Time");
    }
    return marketLoadedCwhInfo;
  }

  /**
   * Always builds all four slots, then removes the null ones. The result can therefore be shorter
   * than four, and a slot's position can shift: if only slots 2 and 4 are filled, they become
   * indexes 0 and 1.
   */
  private List<MarketLoadedCwhInfo> convertTouchpointCwhInfo(Row row) {
    List<MarketLoadedCwhInfo> touchpointMarketLoadedCwhInfo = new ArrayList<>();
    touchpointMarketLoadedCwhInfo.add(
        convertMarketLoadedCwhInfo(row, touchpointCheckInDate1, touchpointCheckInTime1,
            touchpointCheckOutDate1, touchpointCheckOutTime1, touchpointDetentionCharges1,
            touchpointLoadingUnloadingCharges1, row.getColumnValue(touchpointCwh1)));
    touchpointMarketLoadedCwhInfo.add(
        convertMarketLoadedCwhInfo(row, touchpointCheckInDate2, touchpointCheckInTime2,
            touchpointCheckOutDate2, touchpointCheckOutTime2, touchpointDetentionCharges2,
            touchpointLoadingUnloadingCharges2, row.getColumnValue(touchpointCwh2)));
    touchpointMarketLoadedCwhInfo.add(
        convertMarketLoadedCwhInfo(row, touchpointCheckInDate3, touchpointCheckInTime3,
            touchpointCheckOutDate3, touchpointCheckOutTime3, touchpointDetentionCharges3,
            touchpointLoadingUnloadingCharges3, row.getColumnValue(touchpointCwh3)));
    touchpointMarketLoadedCwhInfo.add(
        convertMarketLoadedCwhInfo(row, touchpointCheckInDate4, touchpointCheckInTime4,
            touchpointCheckOutDate4, touchpointCheckOutTime4, touchpointDetentionCharges4,
            touchpointLoadingUnloadingCharges4, row.getColumnValue(touchpointCwh4)));
    return touchpointMarketLoadedCwhInfo
        .stream().filter(cwhInfo -> cwhInfo != null)
        .collect(Collectors.toList());
  }

  /**
   * Uses isBlank, so a value of only spaces counts as missing here, and the error carries the
   * BAD_REQUEST error code.
   */
  private void validateRequiredColumns(Row row, String[] columnsToValidateForBlank) {
    for (String columnName : columnsToValidateForBlank) {
      if (StringUtils.isBlank(row.getColumnValue(columnName))) {
        throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }

  /**
   * Returns null for an empty column; any other non-numeric text propagates NumberFormatException.
   */
  private static Double parseDouble(Row row, String fieldName) {
    return StringUtils.isEmpty(row.getColumnValue(fieldName)) ? null
        : Double.valueOf(row.getColumnValue(fieldName));
  }

  /**
   * Wraps every parse failure, including decimals such as "2.5", into a PrimeBillingException
   * naming the column.
   */
  private static Integer parseInteger(Row row, String fieldName) {
    try {
      return StringUtils.isEmpty(row.getColumnValue(fieldName)) ? null
          : Integer.valueOf(row.getColumnValue(fieldName));
    } catch (Exception e) {
      throw new PrimeBillingException("Failed to parse " + fieldName);
    }
  }

  /**
   * Parsed through a double, so the scale comes from Double.toString: "150.50" becomes 150.5 and
   * "100" becomes 100.0. Non-numeric text throws NumberFormatException.
   */
  private static BigDecimal parseBigDecimal(Row row, String fieldName) {
    return StringUtils.isEmpty(row.getColumnValue(fieldName)) ? null
        : BigDecimal.valueOf(Double.valueOf(row.getColumnValue(fieldName)));
  }


  /**
   * Empty body: nothing runs before the rows, and each row is handled on its own in handleRow.
   */
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String additionalParam) {

  }

  /**
   * Empty body: nothing runs after the import finishes.
   */
  public void postProcess(ImportLog importLog) {

  }
}
