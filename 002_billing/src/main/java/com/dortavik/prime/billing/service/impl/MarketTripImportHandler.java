/*
 * Turns one imported spreadsheet row describing a market-loaded trip into a
 * MarketLoadedTripBookDto: trip identifiers, vehicle and route fields, LR dates, GR numbers, and
 * check-in, check-out and detention data for the origin, up to four touchpoints and the
 * destination. handleRow first checks that required columns are not blank against the template,
 * then reads each column by its fixed lowercase key and converts it through the private helpers.
 * Dates use dd/MM/yyyy and timestamps use dd/MM/yyyy HH:mm; text that will not parse becomes null
 * rather than an error. Numeric columns are parsed directly, so bad numbers throw. The handler
 * registers itself with the ImportHandlerRegistry once the bean is built.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedCwhInfo;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedTripBookDto;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean name here must match the name init passes to getBean, or the lookup at start-up fails.
 */
@Service("marketTripImportHandler")
public class MarketTripImportHandler implements ImportHandler {
  private static final Logger log = LoggerFactory.getLogger(MarketTripImportHandler.class);

  /**
   * Row values are looked up by these keys exactly as written, all lowercase with no separators,
   * so the row's column names must already be in this form.
   */
  private static final String tripId = "tripid";
  private static final String clientCode = "clientcode";
  private static final String tripStartDate = "tripstartdate";
  private static final String tripEndDate = "tripenddate";
  private static final String originCwh = "origincwh";
  private static final String touchpointCwh1 = "touchpointcwh1";
  private static final String touchpointCwh2 = "touchpointcwh2";
  private static final String touchpointCwh3 = "touchpointcwh3";
  private static final String touchpointCwh4 = "touchpointcwh4";
  private static final String destinationCwh = "destinationcwh";
  private static final String vehicleNumber = "vehiclenumber";
  private static final String vehicleType = "vehicletype";
  private static final String lrDates = "lrdates";
  private static final String grNumbers = "grnumbers";
  private static final String contractRouteCode = "contractroutecode";
  private static final String contractRoute = "contractroute";
  private static final String uomQuantity = "uomquantity";
  private static final String originCheckInDate = "origincwhcheckindate";
  private static final String originCheckInTime = "origincwhcheckintime";
  private static final String originCheckOutDate = "origincwhcheckoutdate";
  private static final String originCheckOutTime = "origincwhcheckouttime";
  private static final String originDetentionCharges = "origindetentioncharges";
  private static final String touchpointCheckInDate1 = "touchpointcwhcheckindate1";
  private static final String touchpointCheckInTime1 = "touchpointcwhcheckintime1";
  private static final String touchpointCheckOutDate1 = "touchpointcwhcheckoutdate1";
  private static final String touchpointCheckOutTime1 = "touchpointcwhcheckouttime1";
  private static final String touchpointDetentionCharges1 = "touchpointdetentioncharges1";
  private static final String touchpointCheckInDate2 = "touchpointcwhcheckindate2";
  private static final String touchpointCheckInTime2 = "touchpointcwhcheckintime2";
  private static final String touchpointCheckOutDate2 = "touchpointcwhcheckoutdate2";
  private static final String touchpointCheckOutTime2 = "touchpointcwhcheckouttime2";
  private static final String touchpointDetentionCharges2 = "touchpointdetentioncharges2";
  private static final String touchpointCheckInDate3 = "touchpointcwhcheckindate3";
  private static final String touchpointCheckInTime3 = "touchpointcwhcheckintime3";
  private static final String touchpointCheckOutDate3 = "touchpointcwhcheckoutdate3";
  private static final String touchpointCheckOutTime3 = "touchpointcwhcheckouttime3";
  private static final String touchpointDetentionCharges3 = "touchpointdetentioncharges3";
  private static final String touchpointCheckInDate4 = "touchpointcwhcheckindate4";
  private static final String touchpointCheckInTime4 = "touchpointcwhcheckintime4";
  private static final String touchpointCheckOutDate4 = "touchpointcwhcheckoutdate4";
  private static final String touchpointCheckOutTime4 = "touchpointcwhcheckouttime4";
  private static final String touchpointDetentionCharges4 = "touchpointdetentioncharges4";
  private static final String destinationCheckInDate = "destinationcwhcheckindate";
  private static final String destinationCheckInTime = "destinationcwhcheckintime";
  private static final String destinationCheckOutDate = "destinationcwhcheckoutdate";
  private static final String destinationCheckOutTime = "destinationcwhcheckouttime";
  private static final String destinationDetentionCharges = "destinationdetentioncharges";

  /**
   * The order of this array sets the order of the touchpoint CWH list built in handleRow.
   */
  private static final String[] touchPointCwh = new String[] {touchpointCwh1,
      touchpointCwh2, touchpointCwh3, touchpointCwh4};
  private static final String dateFormatter = "dd/MM/yyyy";
  private static final String dateTimeFormatter = "dd/MM/yyyy HH:mm";

  /**
   * These columns are checked for blanks before conversion, and only those the template marks as
   * required are enforced. Columns such as uomquantity, lrdates and the times and charges are not
   * checked here.
   */
  private static final String[] columnsToValidate = new String[] {tripId, clientCode,
      tripStartDate, tripEndDate, originCwh, destinationCwh, vehicleNumber, vehicleType,
      contractRouteCode, originCheckInDate, originCheckOutDate, touchpointCheckInDate1,
      touchpointCheckOutDate1, touchpointCheckInDate2, touchpointCheckOutDate2,
      touchpointCheckInDate3, touchpointCheckOutDate3, touchpointCheckInDate4,
      touchpointCheckOutDate4
  };

  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private ImportHandlerRegistry importJobService;
  @Autowired
  private TripBookService tripBookService;


  /**
   * Registration happens once, after dependency injection, so the handler is available to the
   * registry before any import runs.
   */
  @PostConstruct
  public void init() {
    // The handler is fetched from the context by name instead of passing this, so the registry
    // holds the Spring-managed bean and its @Transactional handleRow goes through the proxy. It is
    // registered under ImportType.CLIENT_ADDRESS.
    this.importJobService.registerHandler(ImportType.CLIENT_ADDRESS,
        (ImportHandler) applicationContext.getBean("marketTripImportHandler"));
  }

  @Override
  @Transactional
  public void handleRow(Row row, ImportTemplate template) {
    // Column definitions are indexed by name so validation can look up each column's required
    // flag. Collectors.toMap throws IllegalStateException if the template has two columns with the
    // same name.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = template.getColumns()
        .stream()
        .collect(Collectors.toMap(ImportTemplate.ImportColumn::getName, Function.identity()));
    // Validation runs before any parsing, so a required column that is blank produces a clear
    // "Missing required field" error instead of a parse exception further down.
    validateRequiredColumns(row, importColumnsMap, columnsToValidate);
    MarketLoadedTripBookDto marketLoadedTripBookDto = new MarketLoadedTripBookDto();
    // Long.parseLong throws NumberFormatException on a blank or non-numeric trip id. That can
    // still happen when the template does not mark tripid as required.
    marketLoadedTripBookDto.setTripId(Long.parseLong(row.getColumnValue(tripId)));
    marketLoadedTripBookDto.setClientCode(row.getColumnValue(clientCode));
    // Trip start and end use the date-only pattern. An unparseable value quietly becomes null.
    marketLoadedTripBookDto.setTripStartDate(convertDateTime(row.getColumnValue(tripStartDate)));
    marketLoadedTripBookDto.setTripEndDate(convertDateTime(row.getColumnValue(tripEndDate)));
    marketLoadedTripBookDto.setOriginCwh(row.getColumnValue(originCwh));
    // Empty touchpoint columns are skipped, so this list has no gaps and can be shorter than four.
    marketLoadedTripBookDto.setTouchpointCwh(getStringListOfColumns(row, touchPointCwh));
    marketLoadedTripBookDto.setDestinationCwh(row.getColumnValue(destinationCwh));
    marketLoadedTripBookDto.setVehicleNumber(row.getColumnValue(vehicleNumber));
    marketLoadedTripBookDto.setVehicleType(row.getColumnValue(vehicleType));
    marketLoadedTripBookDto.setLrDates(convertLrDates(row.getColumnValue(lrDates)));
    // GR numbers are split on commas without trimming, so "G1, G2" gives "G1" and " G2".
    // Arrays.asList returns a fixed-size list, while an empty column gives a modifiable empty
    // ArrayList.
    marketLoadedTripBookDto.setGrNumbers(!StringUtils.isEmpty(row.getColumnValue(grNumbers))
        ? Arrays.asList(row.getColumnValue(grNumbers).split(",")) : new ArrayList<>());
    marketLoadedTripBookDto.setContractRouteCode(row.getColumnValue(contractRouteCode));
    marketLoadedTripBookDto.setContractRoute(row.getColumnValue(contractRoute));
    // uomquantity is not in the validated set, and Double.parseDouble throws when it is blank or
    // missing, so every row must carry a numeric value here.
    marketLoadedTripBookDto.setUomQuantity(Double.parseDouble(row.getColumnValue(uomQuantity)));
    // This becomes null when the origin has no parseable check-in, no parseable check-out and no
    // detention charges.
    marketLoadedTripBookDto.setOriginCwhInfo(convertMarketLoadedCwhInfo(row, originCheckInDate,
        originCheckInTime, originCheckOutDate, originCheckOutTime, originDetentionCharges));
    // Touchpoint info drops empty entries on its own. If touchpoint 1 is empty and touchpoint 2 is
    // filled, position 0 of both this list and the CWH list refers to touchpoint 2, but the two
    // lists are filtered separately and need not line up.
    marketLoadedTripBookDto.setTouchpointCwhInfo(convertTouchpointCwhInfo(row));
    marketLoadedTripBookDto.setDestinationCwhInfo(convertMarketLoadedCwhInfo(row,
        destinationCheckInDate, destinationCheckInTime, destinationCheckOutDate,
        destinationCheckOutTime, destinationDetentionCharges));
  }

  /**
   * Walks the column names in the given order and keeps only non-empty values. For example, the
   * values "A", "", "B", "" give ["A", "B"].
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
   * Parses a date-only value with dd/MM/yyyy in the JVM default time zone. Both empty input and
   * any parse failure return null, so callers cannot tell a missing value from a malformed one.
   */
  private DateTime convertDateTime(String dateString) {
    if (!StringUtils.isEmpty(dateString)) {
      try {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormatter);
        return formatter.parseDateTime(dateString);
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Both parts are required; a date without a time, or a time without a date, yields null. Each
   * part is trimmed and the two are joined with one space before parsing with dd/MM/yyyy HH:mm, so
   * a time with seconds fails to parse and also yields null.
   */
  private DateTime convertDateTime(String dateString, String timeString) {
    if (!StringUtils.isEmpty(timeString) && !StringUtils.isEmpty(dateString)) {
      try {
        String dateTimeString = dateString.trim() + " " + timeString.trim();
        DateTimeFormatter formatter = DateTimeFormat.forPattern(dateTimeFormatter);
        return formatter.parseDateTime(dateTimeString);
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Splits the column on commas and keeps only entries that parse as dd/MM/yyyy. An empty column
   * gives an empty list, and a bad entry is dropped without error. For "d1,bad,d2", only the two
   * valid dates are kept, in input order.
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
   * Builds the check-in, check-out and charge data for one CWH stop from the five given column
   * keys. It returns null when none of the three values is present, so callers can skip stops that
   * were left empty.
   */
  private MarketLoadedCwhInfo convertMarketLoadedCwhInfo(Row row,
      String checkInDate, String checkInTime, String checkoutDate, String checkoutTime,
      String detentionCharges) {
    MarketLoadedCwhInfo marketLoadedCwhInfo = new MarketLoadedCwhInfo();
    marketLoadedCwhInfo.setCheckInTimestamp(convertDateTime(row.getColumnValue(checkInDate),
        row.getColumnValue(checkInTime)));
    marketLoadedCwhInfo.setCheckOutTimestamp(convertDateTime(row.getColumnValue(checkoutDate),
        row.getColumnValue(checkoutTime)));
    // Detention charges go through Double and then BigDecimal.valueOf, which uses the double's
    // canonical string; "150.5" becomes 150.5. A non-numeric value throws NumberFormatException,
    // which is not caught here.
    marketLoadedCwhInfo.setDetentionCharges(!StringUtils
        .isEmpty(row.getColumnValue(detentionCharges)) ? BigDecimal.valueOf(Double
        .parseDouble(row.getColumnValue(detentionCharges))) : null);
    if (marketLoadedCwhInfo.getCheckInTimestamp() == null &&
        marketLoadedCwhInfo.getCheckOutTimestamp() == null &&
        marketLoadedCwhInfo.getDetentionCharges() == null) {
      return null;
    }
    return marketLoadedCwhInfo;
  }

  /**
   * All four touchpoint slots are always converted in order, 1 to 4, and then the empty (null)
   * ones are filtered out in the loop below.
   */
  private List<MarketLoadedCwhInfo> convertTouchpointCwhInfo(Row row) {
    List<MarketLoadedCwhInfo> touchpointMarketLoadedCwhInfo = new ArrayList<>();
    List<MarketLoadedCwhInfo> marketLoadedCwhInfoToReturn = new ArrayList<>();
    touchpointMarketLoadedCwhInfo.add(convertMarketLoadedCwhInfo(row, touchpointCheckInDate1,
        touchpointCheckInTime1, touchpointCheckOutDate1,
        touchpointCheckOutTime1, touchpointDetentionCharges1));
    touchpointMarketLoadedCwhInfo.add(convertMarketLoadedCwhInfo(row, touchpointCheckInDate2,
        touchpointCheckInTime2, touchpointCheckOutDate2,
        touchpointCheckOutTime2, touchpointDetentionCharges2));
    touchpointMarketLoadedCwhInfo.add(convertMarketLoadedCwhInfo(row, touchpointCheckInDate3,
        touchpointCheckInTime3, touchpointCheckOutDate3,
        touchpointCheckOutTime3, touchpointDetentionCharges3));
    touchpointMarketLoadedCwhInfo.add(convertMarketLoadedCwhInfo(row, touchpointCheckInDate4,
        touchpointCheckInTime4, touchpointCheckOutDate4,
        touchpointCheckOutTime4, touchpointDetentionCharges4));
    for (MarketLoadedCwhInfo marketLoadedCwhInfo : touchpointMarketLoadedCwhInfo) {
      if (marketLoadedCwhInfo != null) {
        marketLoadedCwhInfoToReturn.add(marketLoadedCwhInfo);
      }
    }
    return marketLoadedCwhInfoToReturn;
  }

  /**
   * Throws on the first column in array order that is blank in the row and marked required in the
   * template. The blank check comes first, so the template lookup only runs for blank values.
   */
  private void validateRequiredColumns(Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap,
      String[] columnsToValidateForBlank) {
    for (String columnName : columnsToValidateForBlank) {
      // A column that is blank here but missing from the template makes importColumnsMap.get
      // return null, and isRequired then throws NullPointerException. The template must therefore
      // define every column in columnsToValidate.
      if (StringUtils.isBlank(row
          .getColumnValue(columnName))
          && importColumnsMap.get(columnName).isRequired()) {
        throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }
}
