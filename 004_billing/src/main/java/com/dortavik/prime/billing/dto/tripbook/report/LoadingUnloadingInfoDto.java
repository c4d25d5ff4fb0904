/*
 * Carries loading and unloading charge details for a report row. Lombok supplies its builder,
 * getters, setters and both constructors, and the class computes nothing itself.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class LoadingUnloadingInfoDto {

  private String loadingChargeApplicability;
  private String unloadingChargeApplicability;
  private String cwhCode;
  private String cwhType;
  private String chargeType;
  private String uomType;
  private BigDecimal rate;
  /**
   * Unlike the money fields, this quantity is a Double rather than a BigDecimal.
   */
  private Double uomQuantity;
  private BigDecimal fixedCharges;
  private BigDecimal podCharges;
  private BigDecimal chargesApplicable;
}
