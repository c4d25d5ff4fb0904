/*
 * Base expense description shared by CashLessExpenseEvent and ExpenseFormDetail; it declares no
 * constructors, so subclasses rely on the implicit no-arg one.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

@Setter
@Getter
@ToString
public class ExpenseDetailDto {
  private Long expenseId;
  private Long expenseTypeId;
  private String expenseType;
  private String displayName;
  private String iconUrl;
  private PaymentModeType paymentModeType;
  private Map<String, String> metadata;

  /**
   * JSON input for this field must match one of these three names.
   */
  public enum PaymentModeType {
    PAYTM, CASH, CARD
  }
}
