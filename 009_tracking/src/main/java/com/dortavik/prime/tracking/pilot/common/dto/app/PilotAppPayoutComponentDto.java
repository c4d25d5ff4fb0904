/*
 * Turns payout components into the form the pilot app shows: a name, an amount, the transaction it
 * is deducted from, whether it adds to the payout and a detail type. One constructor copies a
 * stored PilotPayoutComponent. The other builds a basic-salary line for one monthly transaction.
 * Instances sort by component name.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.enums.app.PayoutDetailComponentType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PilotAppPayoutComponentDto implements Comparable<PilotAppPayoutComponentDto> {

  private String componentName;
  private Double componentAmount;
  private String deductFromTransaction;
  private boolean addComponent;
  private PayoutDetailComponentType penaltyType;

  public PilotAppPayoutComponentDto(PilotPayoutComponent component) {
    this.componentName = component.getComponentName().getName();
    this.componentAmount = component.getAmount();
    // Maps the transaction type to the app's older label; any type other than the two monthly ones
    // gives an empty string.
    this.deductFromTransaction = this
        .getOldTransactionName(component.getDeductFromTransaction());
    this.addComponent = component.getComponentCategory().isAddComponent();
    this.penaltyType = PayoutDetailComponentType.getByComponentName(component.getComponentName());
  }

  /**
   * Builds the basic-salary line: the amount is the full basic salary times the phase constant for
   * the matching monthly transaction. For any other type componentAmount stays null, and this
   * constructor never sets penaltyType.
   */
  public PilotAppPayoutComponentDto(Double basicSalaryAmount,
                                    PilotPayoutTransactionType transactionType) {
    this.componentName = ComponentName.BASIC_SALARY.getName();
    if (transactionType.equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)) {
      this.componentAmount = basicSalaryAmount * PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE1;
    } else if (transactionType.equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)) {
      this.componentAmount = basicSalaryAmount * PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE2;
    }
    this.addComponent = true;
    this.deductFromTransaction = this.getOldTransactionName(transactionType);
  }

  public static String getOldTransactionName(PilotPayoutTransactionType transactionType) {
    String result = "";
    // A null transactionType throws NullPointerException at this switch, as any Java switch on an
    // enum does.
    switch (transactionType) {
      case MONTHLY_TRANSACTION_1:
        result = "TRANSACTION_1";
        break;
      case MONTHLY_TRANSACTION_2:
        result = "TRANSACTION_2";
        break;
    }
    return result;
  }

  @Override
  public int compareTo(PilotAppPayoutComponentDto o) {
    // Uses plain string order on componentName, so case matters, and a null name on either side
    // throws.
    return this.componentName.compareTo(o.getComponentName());
  }
}
