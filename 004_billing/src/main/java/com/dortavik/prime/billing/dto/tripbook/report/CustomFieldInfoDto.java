/*
 * Carries one named custom field and its string value as a mutable Lombok bean with a builder.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class CustomFieldInfoDto {

  private String fieldName;
  private String fieldValue;
}
