/*
 * Carries aggregate payout figures for a group of pilots. Lombok generates the accessors, a
 * builder, and both an empty and an all-fields constructor. Counts and amounts are boxed types, so
 * any of them may be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Setter
@Getter
public class PilotPayoutSummaryDto {

  private Integer totalPayoutAmount;
  private Integer totalProcessedPayouts;
  private Integer totalPilots;
  private Integer totalPilotsWithProcessedPayouts;
  private String averagePayDays;
  private String averagePayDaysForProcessedPayouts;
  private Integer totalCarryForwardDeduction;
  /**
   * Deduction and arrear totals per component name, held as doubles, unlike the integer totals
   * above.
   */
  private Map<ComponentName, Double> deductions;
  private Map<ComponentName, Double> arrears;

}
