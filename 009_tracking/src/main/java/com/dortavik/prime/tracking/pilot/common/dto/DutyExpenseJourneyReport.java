/*
 * Sums distance and collects activity ids per journey for a duty expense report. Each instance
 * starts from one cash-context detail. Instances that equalsJourneyDetails treats as the same
 * journey can be merged, which adds their distances and appends their activity ids.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashContextDetailDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DutyExpenseJourneyReport {

  private Long journeySequence;

  private Long journeyId;

  private JourneyType journeyType;

  private Double distanceCoveredOnJourney;

  private List<Long> activityIds;

  /**
   * A null detail leaves every field null. A missing vehicle context leaves journeyId and
   * journeyType null. A missing distance becomes 0.0. journeySequence is never set here.
   */
  public DutyExpenseJourneyReport(CashContextDetailDto cashContextDetailDto) {
    if(Objects.isNull(cashContextDetailDto)) {
      return;
    }
    if(Objects.nonNull(cashContextDetailDto.getVehicleContextInfo())) {
      this.journeyId = cashContextDetailDto.getVehicleContextInfo().getJourneyId();
      this.journeyType = cashContextDetailDto.getVehicleContextInfo().getJourneyType();
    }

    this.distanceCoveredOnJourney = Optional.ofNullable(cashContextDetailDto.getActivityDistanceCovered()).orElse(0.0);
    this.activityIds = new ArrayList<>();
    this.activityIds.add(cashContextDetailDto.getActivityId());
  }

  /**
   * Both reports need a non-null distance and activityIds, which the constructor sets for a
   * non-null detail. Example: 3.5 merged with 2.0 gives 5.5.
   */
  public void mergeJourneyReport(DutyExpenseJourneyReport journeyReport) {
    this.distanceCoveredOnJourney += journeyReport.distanceCoveredOnJourney;
    this.activityIds.addAll(journeyReport.activityIds);
  }

  /**
   * Returns false if this report's id or type is null, so reports without vehicle context never
   * match, not even each other.
   */
  public boolean equalsJourneyDetails(DutyExpenseJourneyReport journeyReport) {
    if(null == journeyReport || null == this.journeyId || null == this.journeyType) {
      return false;
    }
    return this.journeyId.equals(journeyReport.journeyId) && this.journeyType.equals(journeyReport.journeyType);
  }
}
