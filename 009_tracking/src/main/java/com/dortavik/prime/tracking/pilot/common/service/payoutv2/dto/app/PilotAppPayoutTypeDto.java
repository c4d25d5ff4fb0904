/*
 * Describes one payout type entry in the summary list: the type enum, its display text, an Integer
 * total and a nullable processed-transaction flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class PilotAppPayoutTypeDto {

  private PilotAppPayoutType payoutType;
  private String payoutTypeText;
  private Integer totalAmount;
  private Boolean processedTransactionPresent;
}
