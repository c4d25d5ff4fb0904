/*
 * Groups a list of trip expenses under one category, with optional ids for the user who actually
 * made the transaction and for the reconciled transaction.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.enums.cash.TripExpenseCategory;
import com.dortavik.prime.tracking.vehicle.common.pojo.TripExpense;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TransactionDetailsDTO {

  private TripExpenseCategory tripExpenseCategory;

  private List<TripExpense> tripExpenseList;

  private Long actualTransactionDoneByUserId;

  private Long reconciledTransactionId;

  /**
   * Shorter form for callers that only have the category and expenses; both ids remain null until
   * set.
   */
  public TransactionDetailsDTO(TripExpenseCategory tripExpenseCategory, List<TripExpense> tripExpenseList) {
    this.tripExpenseCategory = tripExpenseCategory;
    this.tripExpenseList = tripExpenseList;
  }
}
