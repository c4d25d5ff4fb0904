/*
 * Groups one trip's expense breakdown: claimed Double amounts keyed by string, lists of
 * ExpenseReasonDto keyed by category string, and the trip's ClaimedExpenseDto list.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TripExpenseBreakageDto {

  private Long tripId;
  private Map<String, Double> claimedAmountStatusMap;
  private Map<String, List<ExpenseReasonDto>> expenseCategoryToReasonListMap;
  private List<ClaimedExpenseDto> claimedExpenseDtoList;
}
