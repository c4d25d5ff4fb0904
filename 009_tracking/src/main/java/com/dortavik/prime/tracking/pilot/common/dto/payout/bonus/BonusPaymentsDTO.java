/*
 * Sums up a pilot's bonus payments: total amount, trip count, processed and under-process amounts,
 * and the bonus entries behind each of those two amounts.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"totalAmount", "numTrips", "processedAmount",
    "underProcessAmount", "processedBonus", "underProcessBonus"})))
@Builder
public class BonusPaymentsDTO {
  // The counts and amounts are primitive ints, so they are 0 when built through the no-args
  // constructor or a builder that does not set them.
  int totalAmount;

  int numTrips;

  int processedAmount;

  int underProcessAmount;

  List<PilotAppBonusDTO> processedBonus;

  List<PilotAppBonusDTO> underProcessBonus;
}
