/*
 * Carries one pilot payout for the app: identifiers, period end date, payout slip link, the total
 * and per-phase amounts, duty and trip counts, a list of component rows and a metrics block. The
 * metrics block is filled by handing a persisted metrics record to addPayoutMetrics.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotPayoutId", "periodId",
    "endDate", "payoutSlipUrl", "totalPayoutAmount", "phase1PayoutAmount", "phase2PayoutAmount",
    "totalDuties", "totalTrips", "componentList", "metricsDto"
})))
public class PilotAppPayoutDetailsDto {

  private Long pilotPayoutId;
  private Long periodId;
  private DateTime endDate;
  private String payoutSlipUrl;
  private Integer totalPayoutAmount;
  private Integer phase1PayoutAmount;
  private Integer phase2PayoutAmount;
  private Integer totalDuties;
  private Integer totalTrips;
  // Only the no-args constructor starts this as an empty list; the builder and the all-args
  // constructor store whatever value they are given.
  private List<PilotAppPayoutComponentDto> componentList = new ArrayList<>();
  private PilotAppPayoutMetricsDto metricsDto;

  // Replaces any existing metrics block with a fresh hours-based conversion; the argument must be
  // non-null because the conversion constructor dereferences it.
  public void addPayoutMetrics(PilotPayoutMetrics metrics) {

    this.metricsDto = new PilotAppPayoutMetricsDto(metrics);
  }
}
