/*
 * Imports DSR plan rows of date, origin and destination pit stops, client code, trip count and
 * revenue, saving each as a plan through PlanService for both PRIME_DSR_PLAN and GREEN_DSR_PLAN
 * imports. preProcess reads all rows into a list and runs two batch checks: client codes against
 * CmsServiceClient, then cell formats. Each check writes failing rows to the ErrorLogWriter and
 * throws if it logged any row. handleRow checks one row's pit stop codes against the keys of the
 * cached prime location map, parses revenue, trip count and date, and saves the resulting PlanDto.
 */
package com.dortavik.prime.billing.service.imports.impl;

import com.google.common.collect.Sets;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.prime.billing.cache.ICacheFactory;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.dto.PlanDto;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.PlanService;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("dsrPlanImportHandler")
public class DsrPlanImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(DsrPlanImportHandler.class);

  /**
   * Pattern for parseDate and for the hint in date error messages; it must agree with the regex in
   * validateCells.
   */
  private static final String dateFormatter = "dd/MM/yyyy";
  private static final String dateColName = "Date(dd/mm/yyyy)";
  private static final String originPitStop = "Origin Pit Stop";
  private static final String destinationPitStop = "Destination Pit Stop";
  private static final String clientCode = "Client Code";
  private static final String numberOfTripsColName = "Number Of Trips";
  private static final String revenueColName = "Revenue";

  @Autowired private ImportHandlerRegistry importJobService;
  @Autowired private PlanService planService;
  @Autowired private CmsServiceClient cmsServiceClient;
  @Autowired private ApplicationContext applicationContext;
  @Autowired private ICacheFactory cacheFactory;

  /**
   * The same bean is registered for both import types, so prime and green DSR plans go through
   * identical parsing and checks.
   */
  @PostConstruct
  public void init() {
    importJobService.registerHandler(
        ImportType.PRIME_DSR_PLAN,
        (ImportHandler) applicationContext.getBean("dsrPlanImportHandler"));

    importJobService.registerHandler(
        ImportType.GREEN_DSR_PLAN,
        (ImportHandler) applicationContext.getBean("dsrPlanImportHandler"));
  }

  @Override
  public void handleRow(Row row, ImportTemplate template, String additionalParam) {
    // Pit stop codes are checked before any number is parsed, so a row with bad codes fails with
    // the pit stop message.
    validatePitStopCodes(row);
    BigDecimal revenueValue;
    try {
      // Catching Exception also covers a missing or empty Revenue cell, and any failure is
      // rethrown with the raw cell text.
      revenueValue = new BigDecimal(row.getColumnValue(revenueColName));
    } catch (Exception e) {
      throw new PrimeBillingException("Failed to parse Revenue value: " + row.getColumnValue(revenueColName));
    }
    Long numberOfTrips;
    try {
      // Only a whole number parses here, so a trip count such as 3.0 fails.
      numberOfTrips = Long.parseLong(row.getColumnValue(numberOfTripsColName));
    } catch (Exception e) {
      throw new PrimeBillingException("Failed to parse Number Of Trips value: " + row.getColumnValue(numberOfTripsColName));
    }
    planService.save(
        PlanDto.builder()
            .date(parseDate(row.getColumnValue(dateColName)))
            .numberOfTrips(numberOfTrips)
            .originPitStop(row.getColumnValue(originPitStop))
            .destinationPitStop(row.getColumnValue(destinationPitStop))
            .clientCode(row.getColumnValue(clientCode))
            .revenue(revenueValue)
            .build());
  }

  @Override
  public void preProcess(
      DelimitedFileParser.RowIterator rowIterator,
      ErrorLogWriter errorLogWriter,
      String additionalParam) {
    // Copying the iterator into a list consumes it and lets both checks walk the same rows.
    List<Row> rowList = IteratorUtils.toList(rowIterator);
    validateClientCodes(rowList, errorLogWriter);
    validateCells(rowList, errorLogWriter);
  }

  /**
   * Origin and destination go into one set, so equal codes are checked once. The difference keeps
   * codes that are not keys of the location map: origin A known and destination B unknown gives
   * [B].
   */
  private void validatePitStopCodes(Row row) {
    Set<String> pitStops =
        Sets.newHashSet(row.getColumnValue(originPitStop), row.getColumnValue(destinationPitStop));
    SetUtils.SetView<String> view =
        SetUtils.difference(pitStops, cacheFactory.getPrimeLocationMap().keySet());
    if (!CollectionUtils.isEmpty(view)) {
      throw new PrimeBillingException("Invalid pit stop codes " + view);
    }
  }

  /**
   * All rows are checked before throwing, and a row's problems are joined into one message, so
   * every bad row gets a single log entry. The regex accepts day 1 to 31 and month 1 to 12 with
   * optional leading zeros and a four-digit year, but does not check the day against the month.
   * Revenue and trip count are checked only for a leading minus sign; other bad text is left to
   * handleRow's parsing.
   */
  private void validateCells(List<Row> rowList, ErrorLogWriter errorLogWriter) {
    Boolean failed = false;
    for (Integer i = 0; i < rowList.size(); ++i) {
      String errorMsg = "";
      String dateString = rowList.get(i).getColumnValue(dateColName);
      Boolean dateMatches =
          dateString.matches("(0*([1-9]|[12][0-9]|3[01]))/0*([1-9]|1[0-2])/([0-9]{4})");
      if (!dateMatches) {
        errorMsg = errorMsg + "Date Format Incorrect for " + dateString + " Use Format: " + dateFormatter;
        failed = true;
      }
      String revenue = rowList.get(i).getColumnValue(revenueColName);
      if (revenue.startsWith("-")) {
        errorMsg = errorMsg + " Value: " + revenue + " not allowed for " + revenueColName;
        failed = true;
      }
      String tripsCount = rowList.get(i).getColumnValue(numberOfTripsColName);
      if (tripsCount.startsWith("-")) {
        errorMsg = errorMsg + " Value: " + tripsCount + " not allowed for " + numberOfTripsColName;
        failed = true;
      }
      // Only rows that produced an error message are logged
      if (!errorMsg.isEmpty()) {
        errorLogWriter.writeToLog(rowList.get(i), errorMsg);
      }
    }
    if (failed) {
      throw new PrimeBillingException("Pre processing failed");
    }
  }

  /**
   * A new SimpleDateFormat per call means no formatter instance is shared between threads. Its
   * default lenient parsing rolls an out-of-range day into the next month instead of failing.
   */
  private Date parseDate(String dateString) {
    try {
      DateFormat formatter = new SimpleDateFormat(dateFormatter);
      Date date = formatter.parse(dateString);
      return date;
    } catch (ParseException e) {
      throw new PrimeBillingException("Error in parsing date : " + dateString);
    }
  }

  @Override
  public void postProcess(ImportLog importLog) {}

  /**
   * OTHERS is excluded, duplicates collapse in the set, and no CMS call is made when nothing is
   * left. A PrimeBillingException from the CMS call is logged against every row, not only rows
   * with bad codes, before throwing. Other exception types pass through unhandled.
   */
  private void validateClientCodes(List<Row> rows, ErrorLogWriter errorLogWriter) {
    AtomicReference<Boolean> failed = new AtomicReference<>(false);
    final Set<String> clientCodesToBeValidated =
        rows.stream()
            .map(row -> row.getColumnValue(clientCode))
            .filter(clientCode -> !"OTHERS".equals(clientCode))
            .collect(Collectors.toSet());
    if (!org.apache.commons.collections.CollectionUtils.isEmpty(clientCodesToBeValidated)) {
      AtomicReference<String> errorMessage = new AtomicReference<>();
      try {
        cmsServiceClient.validateClientCodes(new ArrayList<>(clientCodesToBeValidated));
      } catch (PrimeBillingException e) {
        errorMessage.set(e.getAppErrorMessage());
      }
      rows.forEach(
          row -> {
            if (errorMessage.get() != null) {
              errorLogWriter.writeToLog(row, errorMessage.get());
              failed.set(true);
            }
          });
      if (failed.get()) {
        throw new PrimeBillingException("Pre processing failed");
      }
    }
  }
}
