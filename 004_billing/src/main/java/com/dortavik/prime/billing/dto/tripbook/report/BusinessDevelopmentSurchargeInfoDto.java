/*
 * Carries business-development surcharge figures for a report; Lombok supplies accessors, builder
 * and constructors, and no amount is computed or checked here.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import com.dortavik.prime.billing.enums.BDSurchargeBasis;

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
public class BusinessDevelopmentSurchargeInfoDto {
  private BDSurchargeBasis chargeBasis;
  /**
   * Boxed Boolean may be null; Lombok names its getter getBdSurchargeApplicable, not
   * isBdSurchargeApplicable.
   */
  private Boolean bdSurchargeApplicable;
  private BigDecimal ratePerChargeBasis;
  private BigDecimal total;
}
