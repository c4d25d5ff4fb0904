/*
 * Handles FTL_BILLING_READINESS imports by turning each row into a billing readiness upsert for an
 * existing trip book. At startup the handler registers itself with ImportHandlerRegistry. Each row
 * is first checked for a present numeric trip book id and a known readiness status. The trip book
 * is then loaded, and rows for missing or BILLED trips are rejected with PrimeBillingException
 * before the DTO is built and upserted. The pre- and post-processing hooks do nothing.
 */
package com.dortavik.prime.billing.service.imports.impl;

import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.prime.billing.dto.BillingReadinessDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.BillingReadinessStatus;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.BillingReadinessService;
import com.dortavik.prime.billing.service.TripBookService;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("billingReadinessStateImportHandler")
public class BillingReadinessStateImportHandler implements ImportHandler {

  private static final Logger log =
      LoggerFactory.getLogger(BillingReadinessStateImportHandler.class);

  @Autowired private ApplicationContext applicationContext;

  @Autowired private ImportHandlerRegistry importJobService;

  @Autowired private TripBookService tripBookService;

  @Autowired private BillingReadinessService billingReadinessService;

  private static final String tripBookIdKey = "Trip Book ID";
  private static final String statusKey = "Invoicing Readiness Status";
  private static final String remarksKey = "Remarks";

  @PostConstruct
  public void init() {
    importJobService.registerHandler(
        ImportType.FTL_BILLING_READINESS,
        (ImportHandler) applicationContext.getBean("billingReadinessStateImportHandler"));
  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {

    validate(row);
    // validate has already rejected empty and non-digit ids. An id with more digits than a long
    // can hold still passes it, and parseLong then throws NumberFormatException.
    Long tripBookId = Long.parseLong(row.getColumnValue(tripBookIdKey));
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);
    if (tripBook == null) {
      throw new PrimeBillingException(
          String.format("No trip exists with trip book id %s", tripBookId));
    }
    // Trips already in BILLED state are refused, so readiness can only change before billing.
    if (TripBookStatus.BILLED.equals(tripBook.getTripBookStatus())) {
      throw new PrimeBillingException(String.format("Trip %s is already billed", tripBookId));
    }
    // buildDto re-reads and re-parses the row rather than reusing the values checked above.
    billingReadinessService.upsert(buildDto(row));
  }

  /**
   * Checks run in order and stop at the first failure: first the mandatory columns, then a
   * digit-only id after trimming (so -5 or 12a fail), then a status that
   * BillingReadinessStatus.getStatus recognises.
   */
  private void validate(Row row) {

    if (StringUtils.isEmpty(row.getColumnValue(tripBookIdKey))
        || StringUtils.isEmpty(row.getColumnValue(statusKey))) {
      throw new PrimeBillingException("Trip Book ID, Status are mandatory fields.");
    }

    String tripBookId = row.getColumnValue(tripBookIdKey);
    if (!StringUtils.isNumeric(tripBookId.trim())) {
      throw new PrimeBillingException("Invalid Trip Book Id " + tripBookId);
    }

    BillingReadinessStatus status =
        BillingReadinessStatus.getStatus(row.getColumnValue(statusKey));
    if (status == null) {
      throw new PrimeBillingException("Invalid Status " + row.getColumnValue(statusKey));
    }
  }

  private BillingReadinessDto buildDto(Row row) {
    Long tripBookId = Long.parseLong(row.getColumnValue(tripBookIdKey));
    BillingReadinessStatus status =
        BillingReadinessStatus.getStatus(row.getColumnValue(statusKey));
    // Remarks are optional and passed through as read, empty or not.
    String remarks = row.getColumnValue(remarksKey);
    return BillingReadinessDto.builder()
        .tripBookId(tripBookId)
        .readinessStatus(status)
        .remarks(remarks)
        .build();
  }

  /**
   * No batch-wide check is made here; all validation happens per row in handleRow.
   */
  @Override
  public void preProcess(
      DelimitedFileParser.RowIterator rowIterator,
      ErrorLogWriter errorLogWriter,
      String additionalParam) {}

  @Override
  public void postProcess(ImportLog importLog) {}
}
