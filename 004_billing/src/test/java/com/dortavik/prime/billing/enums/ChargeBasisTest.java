package com.dortavik.prime.billing.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ChargeBasisTest {

  /**
   * CMS sends the charge basis as its label; map turns the label back into the constant.
   */
  @Test
  public void mapFindsTheConstantByLabel() {
    assertEquals(ChargeBasis.PER_TRIP, ChargeBasis.map("Per Trip"));
    assertEquals(ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY,
        ChargeBasis.map("Higher of Weight or Vehicle Capacity"));
    assertNull(ChargeBasis.map("PER_TRIP"));
  }
}
