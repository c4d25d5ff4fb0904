/*
 * Lombok-generated mutable holder of four report values, filled by builder, constructors or
 * setters and read through getters.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@Setter
@Getter
@NoArgsConstructor
public class MultiplePickupDeliveryInfoDto {
  private String applicability;
  private BigDecimal rate;
  /**
   * Kept as a String, so any counting arithmetic needs parsing first.
   */
  private String cwhCodeCount;
  private BigDecimal pickupDeliveryCharges;
}
