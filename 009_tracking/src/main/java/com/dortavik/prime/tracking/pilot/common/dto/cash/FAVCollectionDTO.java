/*
 * Records a FAV collection for one trip code: the amount to collect, the amount actually
 * collected, reasons, payment mode and amount type.
 */
package com.dortavik.prime.tracking.pilot.common.dto.cash;

import com.dortavik.prime.tracking.pilot.common.enums.FAVAmountType;
import com.dortavik.prime.tracking.pilot.common.enums.FAVPaymentMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FAVCollectionDTO {

  private String tripCode;

  /**
   * Both amounts are Double wrappers, so either can be null when not set.
   */
  private Double favCollectionAmount;

  private Double favCollectedAmount;

  private String reasons;

  private FAVPaymentMode paymentMode;

  private FAVAmountType favAmountType;
}
