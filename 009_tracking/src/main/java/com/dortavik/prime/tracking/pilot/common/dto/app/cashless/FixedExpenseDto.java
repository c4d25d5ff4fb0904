/*
 * Value with getters only and no setters, so it is built through the builder or a constructor; it
 * pairs an amount with a flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class FixedExpenseDto {
    private Double fixedExpenseAmount;
    private Boolean isFixedExpense;
}
