/*
 * Adds an id to the inherited expense detail fields; the Lombok all-args constructor takes only
 * id, so inherited fields must be set through setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CashLessExpenseEvent extends ExpenseDetailDto {
  Long id;
}
