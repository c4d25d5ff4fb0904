/*
 * Describes one bonus line for the pilot app: which component it is, whether it is valid, its
 * amount and its display name.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppBonusComponentDto {

  private ComponentName componentName;
  private Boolean valid;
  private Double amount;
  private String name;
}
