/*
 * Plain Lombok bean for document-handling applicability, rate and charges; every field stays null
 * unless set, since none has a default.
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
public class DocumentHandlingChargesInfoDto {
  private String applicability;
  private BigDecimal rate;
  private BigDecimal charges;
}
