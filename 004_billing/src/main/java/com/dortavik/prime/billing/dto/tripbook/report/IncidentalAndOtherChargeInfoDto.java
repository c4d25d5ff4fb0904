/*
 * Holds one named incidental or other charge, its description and amount, as a mutable Lombok
 * bean.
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
public class IncidentalAndOtherChargeInfoDto {

  private String chargeName;

  private String chargeDescription;

  /**
   * If the builder skips it, this stays null rather than zero.
   */
  private BigDecimal chargeValue;

}
