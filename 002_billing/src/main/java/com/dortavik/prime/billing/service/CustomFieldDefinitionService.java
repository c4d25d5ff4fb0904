/*
 * Declares storing per-client custom field definitions, given as separate user and invoice field
 * lists, reading them for one client or many, and checking values against them.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.entity.mongo.CustomFieldDefinition;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CustomFieldDefinitionService {

  void upsert(
      String clientCode,
      String clientName,
      List<CustomField> userCustomFields,
      List<CustomField> invoiceCustomFields,
      boolean strict);

  CustomFieldDefinition get(String clientCode);

  /**
   * Checks a map of custom field values for a client against its definition, with a flag to force
   * the check.
   */
  void validate(
      String clientCode,
      Map<String, String> customFields,
      Map<String, String> filledFields,
      boolean doForceCustomFieldValidation);

  /**
   * The three-argument form takes a strict flag and returns nothing, while the two-argument form
   * reports the outcome as a boolean.
   */
  void validate(CustomFieldDefinition.FieldValidation validation, String value, boolean strict);

  boolean validate(CustomFieldDefinition.FieldValidation validation, String value);

  boolean validate(CustomField customField, String value);

  /**
   * Batch form of get that takes a set, so each client code is requested at most once.
   */
  Map<String, CustomFieldDefinition> get(Set<String> clientCodes);
}
