/*
 * Groups a duty's advance amount, its claimed amounts keyed by status string, and its per-trip
 * expense entries under one duty id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DutyLevelExpenseDto {
  private Long dutyId;
  private Double advanceAmount;
  private Map<String, Double> claimedAmountStatusMap;
  private List<TripLevelExpenseDto> tripExpenseDtoList;
}
