/*
 * Carries a trip expense category and its expense list together with two identifiers, one for a
 * user and one for a reconciled transaction; @Deprecated makes the compiler warn wherever the type
 * is used.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.pojo.TripExpense;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.TripExpenseCategory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Deprecated
public class TransactionDetailsDTOOld {

  private TripExpenseCategory tripExpenseCategory;
  private List<TripExpense> tripExpenseList;
  private Long actualTransactionDoneByUserId;
  private Long reconciledTransactionId;

}
