/*
 * Imports manual fuel surcharge amounts, one row per trip, keyed by client code and trip id. init
 * registers the bean under PRIME_MANUAL_FSC. For each row, handleRow validates the three columns,
 * parses the amount and resolves the trip by its journey id. It then passes the trip book id and
 * the amount to updateManualFuelSurcharge. preProcess and postProcess are empty, so rows are
 * handled independently of each other.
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
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookService;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("fuelSurchargeImportHandler")
public class FuelSurchargeImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(FuelSurchargeImportHandler.class);

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private TripBookService tripBookService;

  /**
   * These are the column keys looked up in each Row; the amount column's name states the
   * two-decimal limit that validate enforces.
   */
  private String clientCodeKey = "clientcode";
  private String tripIdKey = "tripid";
  private String fscAmountKey = "fscamountupto2decimalplaces";

  @PostConstruct
  public void init() {
    importJobService
        .registerHandler(ImportType.PRIME_MANUAL_FSC, (ImportHandler) applicationContext
            .getBean("fuelSurchargeImportHandler"));
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {

  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    validate(row);

    String clientCode = row.getColumnValue(clientCodeKey);
    String tripId = row.getColumnValue(tripIdKey);
    BigDecimal fscAmount = getAmount(row);

    // The tripid column holds a journey id; the update that follows uses the trip book's own id,
    // not the value from the file.
    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(tripId);

    if (tripBook == null){
      throw new PrimeBillingException(String.format("No trip exists with trip id %s", tripId));
    }

    tripBookService.updateManualFuelSurcharge(clientCode, tripBook.getId(), fscAmount);
  }

  private void validate(Row row) {
    if (StringUtils.isEmpty(row.getColumnValue(clientCodeKey)) ||
        StringUtils.isEmpty(row.getColumnValue(tripIdKey)) ||
        StringUtils.isEmpty(row.getColumnValue(fscAmountKey))) {
      throw new PrimeBillingException("Client Code, Trip Id, Fsc Amount are mandatory fields.");
    }

    // Allows an optional sign, one or more digits and at most two decimals: "12.5", "-3" and
    // "+0.75" pass, while "1.234", ".5", "1." and "1,000" fail.
    if (!Pattern.matches("^[+-]?(([0-9]+(\\.[0-9]{1,2})?))$",
        row.getColumnValue(fscAmountKey))) {
      throw new PrimeBillingException("Fsc Amount is not valid(Numbers upto 2 decimal fields)");
    }
  }

  private BigDecimal getAmount(Row row) {
    try {
      // validate runs first, so any value reaching here is a plain decimal. The scale follows the
      // text, so "12.50" becomes 12.50 with scale 2.
      return new BigDecimal(row.getColumnValue(fscAmountKey));
    } catch (Exception e){
      throw new PrimeBillingException("Invalid amount value.");
    }
  }

  @Override
  public void postProcess(ImportLog importLog) {

  }
}
