/*
 * Returns a wallet balance with its message and a list of expense cards, ignoring undeclared JSON
 * fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseCard;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"walletBalance","balanceMessage",
    "expenseLogList"})}))
public class ExpenseLogResponseDto {

  private Double walletBalance;

  private String balanceMessage;

  private List<ExpenseCard> expenseLogList;

}
