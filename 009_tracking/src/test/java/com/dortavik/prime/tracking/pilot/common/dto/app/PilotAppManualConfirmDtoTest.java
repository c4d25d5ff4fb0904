/*
 * Reads a manual-confirmation JSON body with Jackson and checks that a vehicle number mixing
 * letters and digits comes through unchanged in the DTO.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class PilotAppManualConfirmDtoTest {

  @Test
  public void confirmationWithALetteredRegistrationNumberIsRead() throws Exception {
    PilotAppManualConfirmDto dto = new ObjectMapper().readValue(
        "{\"vntId\":100,\"vehicleNumber\":\"KA01AB1234\",\"answer\":true}",
        PilotAppManualConfirmDto.class);

    assertEquals("KA01AB1234", dto.getVehicleNumber());
  }
}
