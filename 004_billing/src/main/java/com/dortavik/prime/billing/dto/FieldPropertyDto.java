/*
 * Carries one named field's per-section flags, property type and key as a plain mutable object,
 * with Lombok supplying getters, setters, toString, both constructors and a builder.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.FieldPropertyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder depends on the all-arguments constructor.
 */
@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FieldPropertyDto {

  private Long id;
  private String fieldName;
  private String section;
  /**
   * The flags are Boolean wrappers, so each can also be null.
   */
  private Boolean isMandatory;
  private Boolean isApplicable;
  private Boolean isAvailable;
  private Boolean isValueFilled;
  private Boolean isUserEdited;
  private FieldPropertyType propertyType;
  private String key;
}
