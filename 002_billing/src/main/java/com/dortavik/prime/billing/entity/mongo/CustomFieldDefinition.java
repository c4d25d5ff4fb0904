package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.enums.CustomFieldInputType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The rules that custom client fields and POD fields of one contract must meet, one per field name.
 */
@Document(collection = "custom_field_definition")
@Getter
@Setter
@ToString
public class CustomFieldDefinition {

  @Id
  private String id;

  @Field("client_code")
  private String clientCode;

  @Field("contract_code")
  private String contractCode;

  @Field("client_field_validations")
  private List<FieldValidation> clientFieldValidations = new ArrayList<>();

  @Field("pod_field_validations")
  private List<FieldValidation> podFieldValidations = new ArrayList<>();

  /**
   * The rule of one field: its input type, the dropdown values or the one fixed value.
   */
  @Getter
  @Setter
  @ToString
  public static class FieldValidation implements Serializable {
    private String fieldName;
    private CustomFieldInputType inputType;
    private List<String> values;
    private String fixedValue;
  }
}
