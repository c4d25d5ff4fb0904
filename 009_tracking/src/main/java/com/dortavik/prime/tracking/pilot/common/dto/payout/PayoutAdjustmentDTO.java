/*
 * One payout adjustment: a Double amount paired with a category string.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PayoutAdjustmentDTO {

  /**
   * Boxed Double, so it stays null when unset.
   */
  Double amount;

  String category;

}
