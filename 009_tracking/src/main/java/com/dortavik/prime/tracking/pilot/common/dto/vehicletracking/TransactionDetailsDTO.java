/*
 * Groups a TripExpenseCategory with its TripExpense list and two Long ids. Lombok supplies
 * accessors and an all-fields constructor taking them in declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicletracking;

import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.TripExpenseCategory;
import com.dortavik.prime.tracking.pilot.common.pojo.vehicletracking.TripExpense;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TransactionDetailsDTO {

  private TripExpenseCategory tripExpenseCategory;
  private List<TripExpense> tripExpenseList;
  private Long actualTransactionDoneByUserId;
  private Long reconciledTransactionId;

}
