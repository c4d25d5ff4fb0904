/*
 * Pairs a TripExpenseDto summary with its ClaimedExpenseDto list, forming one element of
 * ExpenseStatementDetailDto's per-trip list. Unknown JSON properties are ignored on read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class TripWiseClaimedExpenseDto {
  private TripExpenseDto tripExpenseDto;
  private List<ClaimedExpenseDto> claimedExpenseDtos;
}
