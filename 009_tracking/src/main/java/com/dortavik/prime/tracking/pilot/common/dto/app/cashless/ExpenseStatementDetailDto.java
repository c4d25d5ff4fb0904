/*
 * Holds an expense statement: a map from string keys to claimed Double totals, plus one
 * TripWiseClaimedExpenseDto per trip. Unknown JSON properties are skipped when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@ToString
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpenseStatementDetailDto {

  private Map<String, Double> claimedAmountStatusMap;
  private List<TripWiseClaimedExpenseDto> tripWiseClaimedExpenseDtos;
}
