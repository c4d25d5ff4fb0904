/*
 * Carries two lists of IDs, one of trip bonus records and one of added incentives, so they can be
 * passed together.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class TripIdListDto {
  private List<Long> tripBonusIds;
  private List<Long> addedIncentiveIds;
}
