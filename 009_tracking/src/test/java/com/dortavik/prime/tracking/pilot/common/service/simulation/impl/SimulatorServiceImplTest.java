package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;

import org.joda.time.DateTime;
import org.junit.Test;
import org.mockito.InOrder;

public class SimulatorServiceImplTest {

  /**
   * A lanewise run without a lane simulates nothing, and sets the stored hiring state back to
   * false so that the next run is not skipped.
   */
  @Test
  public void lanewiseRunWithoutLaneFreesTheHiringStateAgain() throws Exception {
    PrimePropertyService properties = mock(PrimePropertyService.class);
    SimulatorServiceImpl service = new SimulatorServiceImpl();
    service.primePropertyService = properties;

    assertNull(service.run(SimulationType.ORIGINAL_BALANCED, "7", 30, DateTime.now(), 1, true, null,
        false, null, "", 2024, 3));

    InOrder order = inOrder(properties);
    order.verify(properties).setBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.TRUE);
    order.verify(properties).setBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.FALSE);
  }
}
