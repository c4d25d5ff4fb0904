/*
 * Stores and checks per-contract custom field rules held in a Mongo repository. upsert turns
 * incoming CustomField lists into FieldValidation entries. It then creates a definition for a
 * contract that has none, or, only when asked, replaces both rule lists on the existing one. The
 * validate overloads look up a field's rule and check it by input type: a case-insensitive fixed
 * value, dropdown membership, or the input type's regex, with CSV date fields parsed against
 * dd/MM/yyyy instead. Failures either throw PrimeBillingException or, in the boolean overloads,
 * come back as false.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.entity.mongo.CustomFieldDefinition;
import com.dortavik.prime.billing.entity.mongo.CustomFieldDefinition.FieldValidation;
import com.dortavik.prime.billing.enums.CustomFieldInputType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mongo.CustomFieldDefinitionRepository;
import com.dortavik.prime.billing.service.CustomFieldDefinitionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class CustomFieldDefinitionServiceImpl implements CustomFieldDefinitionService {

  @Autowired
  private CustomFieldDefinitionRepository customFieldDefinitionRepository;

  /**
   * Day/month/year pattern used only by validateDateString, which runs just for CSV uploads.
   */
  private final static String dateFormat = "dd/MM/yyyy";

  /**
   * The lock key is args[1], the contract code, so upserts for the same contract run one at a time
   * around the find-then-save below; without it two callers could both find no definition and each
   * build one.
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[1]}"))
  public void upsert(String clientCode, String contractCode,
      List<CustomField> clientFields, List<CustomField> podFields,
      boolean updateExisting) {
    // A call with both lists null or empty saves nothing, so it can never clear an existing
    // definition.
    if (CollectionUtils.isEmpty(clientFields) && CollectionUtils.isEmpty(podFields)) {
      return;
    }
    // Nulls become empty lists so doBuild and doUpdate can stream both; a null podFields with one
    // client field yields a definition whose pod list is empty.
    clientFields = clientFields == null ? Collections.emptyList() : clientFields;
    podFields = podFields == null ? Collections.emptyList() : podFields;
    CustomFieldDefinition customFieldDefinition = customFieldDefinitionRepository
        .findByContractCode(contractCode);
    if (customFieldDefinition == null) {
      customFieldDefinition = doBuild(clientCode, contractCode, clientFields, podFields);
      customFieldDefinitionRepository.save(customFieldDefinition);
    } else {
      // With updateExisting false, an existing definition is left as it is, so the call only ever
      // creates.
      if (updateExisting) {
        doUpdate(customFieldDefinition, clientFields, podFields);
        customFieldDefinitionRepository.save(customFieldDefinition);
      }
    }
  }

  @Override
  public CustomFieldDefinition get(String contractCode) {
    return customFieldDefinitionRepository.findByContractCode(contractCode);
  }

  @Override
  public void validate(String contractCode, Map<String, String> clientFields,
      Map<String, String> podFields, boolean isCsvUpload) {
    CustomFieldDefinition customFieldDefinition = customFieldDefinitionRepository
        .findByContractCode(contractCode);
    if (customFieldDefinition == null) {
      return;
    }
    // Collectors.toMap throws IllegalStateException if two stored rules share a field name.
    Map<String, FieldValidation> customFieldValidationMap = customFieldDefinition
        .getClientFieldValidations().stream()
        .collect(Collectors.toMap(FieldValidation::getFieldName, Function.identity()));
    Map<String, FieldValidation> podFieldValidationMap = customFieldDefinition
        .getPodFieldValidations().stream()
        .collect(Collectors.toMap(FieldValidation::getFieldName, Function.identity()));
    // A submitted field with no stored rule looks up null, and the per-field validate returns
    // early on null, so unknown fields pass.
    clientFields.forEach((fieldName, fieldValue) -> {
      FieldValidation validation = customFieldValidationMap.get(fieldName);
      validate(validation, fieldValue, isCsvUpload);
    });

    podFields.forEach((fieldName, fieldValue) -> {
      FieldValidation validation = podFieldValidationMap.get(fieldName);
      validate(validation, fieldValue, isCsvUpload);
    });
  }

  @Override
  public void validate(FieldValidation validation, String value, boolean isCsvUpload) {
    log.info("Validating value {} for validation {}", value, validation);
    if (validation == null || validation.getInputType() == null) {
      return;
    }
    switch (validation.getInputType()) {
      case FIXED_VALUE:
        // Unlike the other cases, an empty or null value is not skipped here, so it fails unless
        // it equals the fixed value ignoring case.
        if (!validation.getFixedValue().equalsIgnoreCase(value)) {
          throw new PrimeBillingException(String
              .format("Custom Field %s can only have a fixed value %s", validation.getFieldName(),
                  validation.getFixedValue()));
        }
        break;
      case USER_CREATED_DROPDOWN:
        // Empty values pass; non-empty ones must match a listed value exactly, including case.
        if (!StringUtils.isEmpty(value) && !validation.getValues().contains(value)) {
          throw new PrimeBillingException(String.format(
              "Only %s possible values allowed for field %s",
              validation.getValues(), validation.getFieldName()));
        }
        break;
      default:
        // Only CSV uploads parse DATE fields with the dd/MM/yyyy pattern; other callers check DATE
        // against the input type's regex like any other type.
        if (isCsvUpload
            && CustomFieldInputType.DATE.equals(validation.getInputType())) {
          validateDateString(validation.getFieldName(), value);
          break;
        }
        if (!StringUtils.isEmpty(value) && !Pattern
            .matches(validation.getInputType().getRegex(), value)) {
          throw new PrimeBillingException(String.format(
              "%s allowed for field %s",
              validation.getInputType().getDisplayString(), validation.getFieldName()));
        }
        break;
    }
  }

  /**
   * Runs the checks in non-CSV mode and turns any exception into false; with dropdown values [A,
   * B], the value "C" throws inside and this returns false.
   */
  @Override
  public boolean validate(FieldValidation validation, String value) {
    try {
      validate(validation, value, false);
    } catch (Exception e) {
      log.info("Custom Field Validation Failed for field {} value {}",
          validation.getFieldName(), value);
      return false;
    }
    return true;
  }

  private void validateDateString(String fieldName, String value) {
    if (StringUtils.isEmpty(value)) {
      return;
    }
    // A parse failure of any kind, including text in another layout, becomes a
    // PrimeBillingException naming the field and the expected pattern.
    DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormat);
    try {
      formatter.parseDateTime(value);
    } catch (Exception e) {
      throw new PrimeBillingException(
          String.format("Field %s is a date field. Please use format : %s", fieldName, dateFormat));
    }
  }

  /**
   * Applies the same rules straight to a CustomField but returns false instead of throwing, and
   * has no CSV date path.
   */
  @Override
  public boolean validate(CustomField customField, String value) {
    if (customField.getInputType() == null) {
      return true;
    }
    switch (customField.getInputType()) {
      case FIXED_VALUE:
        return customField.getFixedValue().equalsIgnoreCase(value);
      case USER_CREATED_DROPDOWN:
        return StringUtils.isEmpty(value) || customField.getValues().contains(value);
      default:
        if (StringUtils.isEmpty(value)) {
          return true;
        }
        return Pattern.matches(customField.getInputType().getRegex(), value);
    }
  }

  /**
   * Result is keyed by contract code; codes with no stored definition are simply absent, and two
   * definitions with one code make toMap throw.
   */
  @Override
  public Map<String, CustomFieldDefinition> get(Set<String> contractCodes) {
    List<CustomFieldDefinition> definitions = customFieldDefinitionRepository
        .findByContractCodeIn(contractCodes);
    return definitions.stream().collect(Collectors
        .toMap(CustomFieldDefinition::getContractCode, Function.identity()));
  }

  private CustomFieldDefinition doBuild(String clientCode, String contractCode,
      List<CustomField> clientFields, List<CustomField> podFields) {
    CustomFieldDefinition customFieldDefinition = new CustomFieldDefinition();
    customFieldDefinition.setClientCode(clientCode);
    customFieldDefinition.setContractCode(contractCode);
    customFieldDefinition.setClientFieldValidations(
        clientFields.stream().map(this::convert).collect(Collectors.toList()));
    customFieldDefinition
        .setPodFieldValidations(podFields.stream().map(this::convert).collect(Collectors.toList()));
    return customFieldDefinition;
  }

  private void doUpdate(CustomFieldDefinition customFieldDefinition,
      List<CustomField> clientFields, List<CustomField> podFields) {
    // The old lists are emptied and then replaced, so the stored definition ends up with exactly
    // the incoming fields; nothing is merged with earlier rules.
    customFieldDefinition.getClientFieldValidations().clear();
    customFieldDefinition.setClientFieldValidations(
        clientFields.stream().map(this::convert).collect(Collectors.toList()));
    customFieldDefinition.getPodFieldValidations().clear();
    customFieldDefinition
        .setPodFieldValidations(podFields.stream().map(this::convert).collect(Collectors.toList()));
  }

  /**
   * Copies the name, input type, values and fixed value.
   */
  private FieldValidation convert(CustomField customField) {
    // Each CustomField maps to one FieldValidation, so the stored lists keep the order of the
    // input lists.
    FieldValidation validation = new FieldValidation();
    validation.setFieldName(customField.getFieldName());
    validation.setInputType(customField.getInputType());
    validation.setValues(customField.getValues());
    validation.setFixedValue(customField.getFixedValue());
    return validation;
  }
}
