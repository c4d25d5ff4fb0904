/*
 * Carries one payout summary for the app: an id, two Long time bounds and per-type entries, with
 * Lombok generating accessors, constructors, builder and toString.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class PilotAppPayoutSummaryDto {

  private Long pilotPayoutId;
  private Long startTime;
  private Long endDate;
  /**
   * A primitive boolean, so it is false whenever left unset, unlike the nullable Boolean on each
   * type entry.
   */
  @Deprecated
  private boolean processedTransactionPresent;
  private List<PilotAppPayoutTypeDto> payoutTypeList;
}
