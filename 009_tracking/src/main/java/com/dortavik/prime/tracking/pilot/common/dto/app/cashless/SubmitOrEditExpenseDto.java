/*
 * Adds a string amount and a string-to-string metadata map to the fields inherited from
 * ExpenseDetailRequestDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseDetailRequestDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's generated all-args constructor and toString cover only the two fields declared here,
 * not the inherited ones.
 */
@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SubmitOrEditExpenseDto extends ExpenseDetailRequestDto {
  private String amount;
  private Map<String, String> metadata;
}
