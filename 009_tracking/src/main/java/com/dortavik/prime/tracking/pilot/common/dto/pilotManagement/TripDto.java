/*
 * Groups trip fields with package-private access and no accessors, so only same-package code
 * reaches them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;

import java.util.List;

public class TripDto {
    String vehicleNumber;
    String client;
    String route;
    long eta;
    List<PilotDto> currentPilots;
}
