package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.CustomFieldInputType;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A custom POD or client field of a contract: its name, the input type its values must match, the
 * dropdown values and, for FIXED_VALUE fields, the one value allowed.
 */
@Getter
@Setter
@ToString
public class CustomField {

  private String fieldName;

  private CustomFieldInputType inputType;

  private List<String> values;

  private String fixedValue;

  /**
   * Contract attributes carry the input type as its name, for example "FREE_TEXT".
   */
  public void setInputType(String inputType) {
    this.inputType = inputType == null ? null : CustomFieldInputType.valueOf(inputType);
  }
}
