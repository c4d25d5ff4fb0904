/*
 * Bundles one trip expense category with the trip expenses listed under it, with Lombok generating
 * accessors, both constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.pojo.TripExpense;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.TripExpenseCategory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NodeSectionTransactionDetailsDTO {
  private TripExpenseCategory tripExpenseCategory;
  /**
   * May be null when built through the builder or the no-argument constructor without setting it.
   */
  private List<TripExpense> tripExpenseList;
}
