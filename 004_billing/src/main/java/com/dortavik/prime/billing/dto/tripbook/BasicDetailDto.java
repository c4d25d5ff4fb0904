/*
 * Shared section fields: a value, a missing-data flag, and display and section names.
 */
package com.dortavik.prime.billing.dto.tripbook;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BasicDetailDto {
  private String value;
  private boolean dataMissing;
  private String displayName;
  private String sectionName;
}
