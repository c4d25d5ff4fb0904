/*
 * Plain Lombok bean for a report's no-entry charge basis, rate, instance count and charges, with
 * nothing tying charges to the others.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import com.dortavik.prime.billing.enums.NoEntryChargeBasis;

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
public class NoEntryInfoDto {
  private NoEntryChargeBasis chargeBasis;
  private BigDecimal ratePerChargeBasis;
  /**
   * Boxed Integer, so an unset count is null rather than zero.
   */
  private Integer noEntryInstances;
  private BigDecimal charges;
}
