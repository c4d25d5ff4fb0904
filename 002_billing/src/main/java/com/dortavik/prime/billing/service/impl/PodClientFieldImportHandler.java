/*
 * Applies a CSV import row to an existing trip book's POD and client custom fields. It loads the
 * trip book by the tripbookid column, replaces the given template with the one stored for the
 * row's client code and the current business context, and checks the two key columns. Then, for
 * each custom field the trip book already has, it reads the matching "pod-" or "client-" column
 * and overwrites the value when that column is not blank. The names of updated fields are passed
 * to TripBookDataUpdateService before the trip book is saved through TripBookService.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.ImportCsvService;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * No explicit name is given, so Spring's default bean name "podClientFieldImportHandler" is the
 * one init looks up.
 */
@Service
public class PodClientFieldImportHandler implements ImportHandler {
  private static final Logger log = LoggerFactory.getLogger(PodClientFieldImportHandler.class);

  private static final String clientCode = "clientcode";
  private static final String tripBookId = "tripbookid";
  /**
   * These prefixes are joined to each custom field name to form the row column key, which is then
   * normalized with removeNonWordChars and lowercased.
   */
  private static final String podField = "pod-";
  private static final String clientField = "client-";

  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private TripBookService tripBookService;
  @Autowired
  private TripBookDataUpdateService tripBookDataUpdateService;
  @Autowired
  private ImportHandlerRegistry importJobService;
  @Autowired
  private ImportCsvService importCsvService;


  @PostConstruct
  public void init() {
    // The handler is looked up from the context so the registry holds the Spring-managed bean,
    // through which @Transactional on handleRow applies.
    this.importJobService.registerHandler(ImportType.POD_CLIENT_FIELDS, (ImportHandler)
        this.applicationContext.getBean("podClientFieldImportHandler"));
  }

  @Override
  @Transactional
  public void handleRow(Row row, ImportTemplate template) {
    // The id is parsed before validateRequiredColumns runs, so a blank or non-numeric tripbookid
    // fails here with NumberFormatException rather than the "Missing required field" error.
    TripBook tripBook = tripBookService
                      .getTripBookEntryById(Long.parseLong(row.getColumnValue(tripBookId)));
    tripBookService.isTripBookEditable(tripBook);

    // The business context picks the ServiceType used to find the template, so a request without
    // one is rejected with 400 before the lookup.
    if (UserContext.current().getBusinessContext() == null) {
      throw new PrimeBillingException(400, "Invalid Request Parameters");
    }
    // The template passed in is replaced by the one stored for this client code and service type,
    // so the required flags come from the client's own template.
    template = importCsvService
         .getImportTemplateByType(row.getColumnValue(clientCode),
             ServiceType.valueOf(UserContext.current().getBusinessContext().name()),
             ImportType.POD_CLIENT_FIELDS);
    // Template column names are normalized the same way as the row keys built below, so lookups
    // match regardless of spacing or punctuation in the template.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap
        = template.getColumns().stream().collect(Collectors
        .toMap(x -> StringUtils.removeNonWordChars(x.getName()).toLowerCase(), Function.identity()));
    validateRequiredColumns(row, importColumnsMap);
    if (tripBook == null) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "TripBook with id [" + row.getColumnValue(tripBookId) + "] not found in system");
    } else {
      // Details are indexed by field name. If two details share a name, only the last one
      // survives, and after the clear-and-add step below the trip book keeps just that one.
      Map<String, PodCustomFieldDetail> podDetailMap = new HashMap<>();
      Map<String, ClientCustomFieldDetail> clientDetailMap = new HashMap<>();
      tripBook.getPodCustomFieldDetails().forEach(detail ->
              podDetailMap.put(detail.getFieldName(), detail));
      tripBook.getClientCustomFieldDetails().forEach(detail ->
              clientDetailMap.put(detail.getFieldName(), detail));
      Set<String> podFieldNames = podDetailMap.keySet();
      Set<String> clientFieldNames = clientDetailMap.keySet();

      Set<String> updatedPodFields = new HashSet<>();
      Set<String> updatedClientFields = new HashSet<>();

      // Only fields already attached to the trip book are considered. Extra "pod-" or "client-"
      // columns are ignored, and a blank cell leaves the existing value unchanged rather than
      // clearing it.
      for (String podFieldName : podFieldNames) {
        if (!StringUtils
            .isBlank(row.getColumnValue(StringUtils.removeNonWordChars(podField + podFieldName)
                .toLowerCase()))) {
          podDetailMap.get(podFieldName)
              .setFieldValue(
                  row.getColumnValue(StringUtils.removeNonWordChars(podField + podFieldName)
                  .toLowerCase()));
          updatedPodFields.add(podFieldName);
        }
      }
      for (String clientFieldName : clientFieldNames) {
        if (!StringUtils
            .isBlank(row.getColumnValue(StringUtils.removeNonWordChars(clientField + clientFieldName)
                .toLowerCase()))) {
          clientDetailMap.get(clientFieldName)
                  .setFieldValue(
                  row.getColumnValue(StringUtils
                      .removeNonWordChars(clientField + clientFieldName)
                      .toLowerCase()));
          updatedClientFields.add(clientFieldName);
        }
      }
      // The collections are cleared and refilled from the maps, so the trip book ends up holding
      // exactly the map entries, including the values set above.
      tripBook.getClientCustomFieldDetails().clear();
      tripBook.getPodCustomFieldDetails().clear();
      tripBook.getClientCustomFieldDetails().addAll(clientDetailMap.values());
      tripBook.getPodCustomFieldDetails().addAll(podDetailMap.values());

      //update client and pod fields in connected entities
      tripBookDataUpdateService
          .updateTripBookConfigOnCsvImport(tripBook.getId(), updatedPodFields,
              updatedClientFields);
      // Saving happens after the connected entities are updated, and both run inside this method's
      // transaction.
      tripBookService.preProcessAndSave(tripBook);
    }
  }

  /**
   * Checks clientcode and then tripbookid, throwing CMSException for the first one that is blank
   * and marked required. The template must define both columns, or get returns null and isRequired
   * throws NullPointerException.
   */
  private void validateRequiredColumns(Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    if (StringUtils.isBlank(row.getColumnValue(StringUtils.removeNonWordChars(clientCode)
        .toLowerCase())) && importColumnsMap
        .get(StringUtils.removeNonWordChars(clientCode).toLowerCase()).isRequired()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Missing required field [" + clientCode + "]");
    }
    if (StringUtils.isBlank(row.getColumnValue(StringUtils.removeNonWordChars(tripBookId)
        .toLowerCase())) && importColumnsMap
        .get(StringUtils.removeNonWordChars(tripBookId).toLowerCase()).isRequired()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Missing required field [" + tripBookId + "]");
    }
  }
}
