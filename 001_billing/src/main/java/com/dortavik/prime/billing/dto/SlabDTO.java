/*
 * Holds one slab's sequence, its from and to bounds, a value, and minimum and maximum amounts, all
 * as exact BigDecimal values.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@ToString
@Setter
public class SlabDTO {

  /**
   * Being a primitive int, an unset sequence reads as 0, not null.
   */
  private int sequence;
  private BigDecimal from;
  private BigDecimal to;
  private BigDecimal value;
  private BigDecimal minimum;
  private BigDecimal maximum;
}
