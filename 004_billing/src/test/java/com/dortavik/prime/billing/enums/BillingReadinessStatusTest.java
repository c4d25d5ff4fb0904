/*
 * Checks that getStatus maps each constant's label back to that constant, and gives null for a
 * label no constant has.
 */
package com.dortavik.prime.billing.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BillingReadinessStatusTest {

  @Test
  public void everyLabelLeadsBackToItsStatusAndOthersToNull() {
    for (BillingReadinessStatus status : BillingReadinessStatus.values()) {
      assertEquals(status, BillingReadinessStatus.getStatus(status.getStr()));
    }
    assertNull(BillingReadinessStatus.getStatus("already billed"));
  }
}
