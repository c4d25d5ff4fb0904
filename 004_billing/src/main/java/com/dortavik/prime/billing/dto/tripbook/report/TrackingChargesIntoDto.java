/*
 * Plain Lombok bean for a report's tracking-charge applicability, rate and charges, shaped like
 * the document-handling DTO; applicability is free text, not an enum.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TrackingChargesIntoDto {
  private String applicability;
  private BigDecimal rate;
  private BigDecimal charges;
}
