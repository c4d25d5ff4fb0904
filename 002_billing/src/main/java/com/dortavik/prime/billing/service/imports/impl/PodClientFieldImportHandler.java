/*
 * Imports POD and client custom field values from rows of a delimited file into existing trip
 * books, and registers itself with the import registry under the POD client fields type. For each
 * row, handleRow loads the trip book by its id column, checks that it is editable and that a
 * business context is set, then reads one column for each custom field already on the trip book,
 * using the pod- or client- prefix. Non-blank cells are validated against the contract's field
 * definitions, date fields are converted to epoch millis, and the values are written onto the trip
 * book's detail objects. The names of the changed fields then drive a config update, and the trip
 * book is saved in the same transaction.
 */
package com.dortavik.prime.billing.service.imports.impl;

import com.google.common.collect.Maps;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.entity.mongo.CustomFieldDefinition;
import com.dortavik.prime.billing.entity.mongo.CustomFieldDefinition.FieldValidation;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.CustomFieldInputType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.CustomFieldDefinitionService;
import com.dortavik.prime.billing.service.TripBookClientAddressService;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.imports.ImportCsvService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class PodClientFieldImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(
      PodClientFieldImportHandler.class);

  private static final String clientCode = "clientcode";
  /**
   * Column key whose cell holds the numeric trip book id; handleRow parses it with Long.parseLong,
   * so a non-numeric cell throws NumberFormatException before any lookup.
   */
  private static final String tripBookId = "tripbookid";
  /**
   * The prefix is joined to a field name, passed through removeNonWordChars and lowercased in
   * getValue to form the column key for that field.
   */
  private static final String podField = "pod-";
  private static final String clientField = "client-";
  /**
   * Pattern used only for fields whose validation input type is DATE; a cell that does not match
   * it makes Joda's parseDateTime throw IllegalArgumentException.
   */
  private static final String dateFormat = "dd/MM/yyyy";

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

  @Autowired
  private TripBookClientAddressService tripBookClientAddressService;

  @Autowired
  private CustomFieldDefinitionService customFieldDefinitionService;

  /**
   * The bean is fetched by name, so this relies on Spring's default bean name for the class, which
   * is the class name with a lowercase first letter.
   */
  @PostConstruct
  public void init() {
    importJobService.registerHandler(ImportType.POD_CLIENT_FIELDS,
        (ImportHandler) applicationContext.getBean("podClientFieldImportHandler"));
  }

  /**
   * Nothing is prepared before the rows are read.
   */
  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {
  }

  /**
   * Only the field names already present on the trip book are looked up, so columns for any other
   * names are ignored. A blank cell leaves the stored value as it is.
   */
  @Override
  @Transactional
  public void handleRow(Row row, ImportTemplate template, String additionalParam) {
    TripBook tripBook = tripBookService
        .getTripBookEntryById(Long.parseLong(row.getColumnValue(tripBookId)));

    if (Objects.isNull(tripBook)) {
      log.info("No trip found with trip book id {} and service type {}", row.getColumnValue(tripBookId),
          UserContext.current().getBusinessContext() );
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "TripBook with id [" + row.getColumnValue(tripBookId) + "] not found in system");
    }

    tripBookService.isTripBookEditable(tripBook);

    // A missing business context is rejected with a 400 after the trip book lookup, so a bad id is
    // reported first.
    if (Objects.isNull(UserContext.current().getBusinessContext())) {
      throw new PrimeBillingException(400, "Invalid Request Parameters");
    }

    // Collectors.toMap throws IllegalStateException if two details share a field name, which
    // aborts the whole row.
    Map<String, PodCustomFieldDetail> podDetailMap = tripBook.getPodCustomFieldDetails().stream()
        .collect(Collectors.toMap(PodCustomFieldDetail::getFieldName, Function.identity()));
    Map<String, ClientCustomFieldDetail> clientDetailMap = tripBook.getClientCustomFieldDetails()
        .stream().collect(Collectors.toMap(ClientCustomFieldDetail::getFieldName, Function.identity()));

    Set<String> podFieldNames = podDetailMap.keySet();
    Set<String> clientFieldNames = clientDetailMap.keySet();

    Map<String, String> podFieldValues = Maps.newHashMap();
    Map<String, String> clientFieldValues = Maps.newHashMap();
    Map<String, FieldValidation> clientValidationMap = Maps.newHashMap();
    Map<String, FieldValidation> podValidationMap = Maps.newHashMap();

    // With no definition for the contract code, both validation maps stay empty and validate
    // receives a null rule for every field.
    CustomFieldDefinition definition = customFieldDefinitionService.get(tripBook.getContractCode());

    if( Objects.nonNull(definition)) {
      clientValidationMap = buildValidationMap(definition.getClientFieldValidations());
      podValidationMap = buildValidationMap(definition.getPodFieldValidations());
    }

    for (String podFieldName : podFieldNames) {
      if (!StringUtils.isBlank(getValue(row, podField, podFieldName))) {
        handlePodCustomField(row, podFieldName, podValidationMap, podDetailMap, podFieldValues);
      }
    }

    for (String clientFieldName : clientFieldNames) {
      if (!StringUtils.isBlank(getValue(row, clientField, clientFieldName))) {
        handleClientCustomField(row, clientFieldName, clientValidationMap, clientDetailMap,
            clientFieldValues);
      }
    }

    // The client address is set before the config update and the save, so all three see the same
    // modified trip book; only the names of fields that were actually written are passed on.
    tripBookClientAddressService.setClientAddress(tripBook);
    tripBookDataUpdateService.updateTripBookConfigOnCsvImport(tripBook, podFieldValues.keySet(),
        clientFieldValues.keySet());
    tripBookService.preProcessAndSave(tripBook);
  }

  /**
   * Nothing is done after the import finishes.
   */
  @Override
  public void postProcess(ImportLog importLog) {
  }

  /**
   * Both the POD and client loops call this twice per field, once for the blank check and once in
   * the handler, and each call gives the same key.
   */
  private String getValue(Row row, String prefix, String fieldName) {
    return row.getColumnValue(StringUtils.removeNonWordChars(prefix + fieldName).toLowerCase());
  }

  /**
   * A null or empty list gives an empty map; a repeated field name makes toMap throw
   * IllegalStateException.
   */
  private Map<String, FieldValidation> buildValidationMap(List<FieldValidation> validations)
  {
    return CollectionUtils.isEmpty(validations) ? Maps.newHashMap() : validations.stream()
        .collect( Collectors.toMap( FieldValidation::getFieldName, Function.identity()));
  }

  /**
   * The detail object comes from the trip book's own list, so setting its value changes the trip
   * book that handleRow saves later. The map records the field so that its name reaches the config
   * update.
   */
  private void handlePodCustomField(Row row, String podFieldName,
      Map<String, FieldValidation> podValidationMap, Map<String, PodCustomFieldDetail> podDetailMap,
      Map<String, String> podFieldValues) {
    String fieldValue = getValue(row, podField, podFieldName);

    fieldValue = validate(podValidationMap, podFieldName, fieldValue);

    podDetailMap.get(podFieldName).setFieldValue(fieldValue);

    podFieldValues.put(podFieldName, fieldValue);
  }

  /**
   * Mirrors the POD handler, writing onto the trip book's client detail object and recording the
   * field name for the config update.
   */
  private void handleClientCustomField(Row row, String clientFieldName,
      Map<String, FieldValidation> clientValidationMap,
      Map<String, ClientCustomFieldDetail> clientDetailMap, Map<String, String> clientFieldValues) {
    String fieldValue = getValue(row, clientField, clientFieldName);

    fieldValue = validate(clientValidationMap, clientFieldName, fieldValue);

    clientDetailMap.get(clientFieldName).setFieldValue(fieldValue);

    clientFieldValues.put(clientFieldName, fieldValue);
  }

  /**
   * The service check runs even when the rule is null, and it runs before any date parsing, so the
   * date conversion only sees values that have already been validated.
   */
  private String validate(Map<String, FieldValidation> validationMap, String fieldName,
      String fieldValue) {

    FieldValidation validation = validationMap.get(fieldName);
    customFieldDefinitionService.validate(validation, fieldValue, true);

    // date fields are returned as epoch millis; a field with no definition has no rule
    if (validation != null && CustomFieldInputType.DATE.equals(validation.getInputType())) {
      DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormat);
      return String.valueOf(formatter.parseDateTime(fieldValue).getMillis());
    }

    return fieldValue;
  }
}
