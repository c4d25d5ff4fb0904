/*
 * Checks that constructing a report dto from a transaction, its stored report and the current
 * components refreshes the stored report's field values. The refreshed total uploaded deduction
 * excluding cashbook counts the PENALTY deduction but not the CASHBOOK_MANUAL one. The stored
 * values describe an HOURLY report whose total of 1000 matches the transaction, with no manual
 * cashless deduction.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotPayoutReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;

import java.util.Arrays;

import org.junit.Test;

/** Refreshing a stored hourly transaction report from the transaction's current components. */
public class PayoutTransactionReportDtoTest {

  private static PilotPayoutComponent component(ComponentCategory category, ComponentName name,
      double amount) {
    // Sets only the category, name and amount on the component; every other field keeps its
    // builder default.
    return PilotPayoutComponent.builder().componentCategory(category).componentName(name)
        .amount(amount).build();
  }

  @Test
  public void refreshedUploadedDeductionLeavesOutTheCashbookManualDeduction() {
    PayoutTransactionReportDto stored = new PayoutTransactionReportDto();
    stored.setTransactionType(PilotPayoutTransactionType.HOURLY);
    stored.setTotalUpdatedAmount(1000.0);
    stored.setCashlessDeductionAmountUploadedManually(0F);
    PilotPayoutReport report = PilotPayoutReport.builder().fieldValues(stored).build();
    PilotPayoutTransaction transaction = new PilotPayoutTransaction();
    transaction.setTotalAmount(1000.0);

    // The new dto is discarded. The refreshed total is read back from the stored report's field
    // values, which the constructor is expected to update.
    new PayoutTransactionReportDto(transaction, report, Arrays.asList(
        component(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK_MANUAL, 100),
        component(ComponentCategory.DEDUCTION, ComponentName.PENALTY, 50)));

    // Uploaded deductions 100 + 50, less the 100 of cashbook manual deduction.
    assertEquals(50F, ((PayoutTransactionReportDto) report.getFieldValues())
        .getTotalUploadedDeductionExcludingCashbook(), 0.001F);
  }
}
