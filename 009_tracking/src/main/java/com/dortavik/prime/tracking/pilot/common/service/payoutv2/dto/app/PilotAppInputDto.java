/*
 * Input for a payout lookup: a pilot id, a monthly payout id and a start and end timestamp, each a
 * boxed Long that may be null.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotAppInputDto {

  private Long pilotId;
  private Long monthlyPayoutId;
  private Long startTimestamp;
  private Long endTimestamp;

}
