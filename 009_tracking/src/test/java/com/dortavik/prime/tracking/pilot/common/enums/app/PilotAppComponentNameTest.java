/*
 * Sorts four payout components, given in reverse of the app's order, by their priority value and
 * compares the result with the expected order.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

public class PilotAppComponentNameTest {

  /** Sorting by priority shows a relay payout's earnings before its deductions, in app order. */
  @Test
  public void priorityOrdersComponentsForTheApp() {
    // The input is the exact reverse of the expected list, so an order left as given would fail;
    // getPriority is compared in its natural ascending order.
    List<PilotAppComponentName> sorted = Arrays.asList(PilotAppComponentName.MILEAGE_LOST,
        PilotAppComponentName.PENALTY, PilotAppComponentName.DUTY_BONUS,
        PilotAppComponentName.BASE_PAYOUT).stream()
        .sorted(Comparator.comparing(PilotAppComponentName::getPriority))
        .collect(Collectors.toList());
    assertEquals(Arrays.asList(PilotAppComponentName.BASE_PAYOUT, PilotAppComponentName.DUTY_BONUS,
        PilotAppComponentName.PENALTY, PilotAppComponentName.MILEAGE_LOST), sorted);
  }
}
