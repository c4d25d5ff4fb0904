/*
 * Holds green-tax flags, an entry type and a charge amount as a mutable Lombok bean.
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
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GreenTaxInfoDto {

  /**
   * Boxed Boolean, so a builder that skips it leaves null rather than false.
   */
  private Boolean greenTaxContractApplicability;

  private Boolean greenTaxContractRouteApplicability;

  private String entryType;

  private BigDecimal charges;

}
