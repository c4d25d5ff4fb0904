/*
 * Checks that asking for the nearest hub of a fuel pump id the repository cannot find returns null
 * instead of throwing. The service is built by hand and both dependencies are injected by
 * reflection, so no Spring context is needed.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.repository.mysql.FuelPumpRepository;
import com.dortavik.prime.tracking.pilot.common.service.HubService;

import java.util.Optional;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class FuelPumpServiceImplTest {

  @Test
  public void unknownFuelPumpHasNoNearestHub() {
    FuelPumpRepository repository = mock(FuelPumpRepository.class);
    when(repository.findById(404L)).thenReturn(Optional.empty());
    FuelPumpServiceImpl service = new FuelPumpServiceImpl();
    ReflectionTestUtils.setField(service, "fuelPumpRepository", repository);
    ReflectionTestUtils.setField(service, "hubService", mock(HubService.class));

    assertNull(service.getNearestHub(404L));
  }
}
