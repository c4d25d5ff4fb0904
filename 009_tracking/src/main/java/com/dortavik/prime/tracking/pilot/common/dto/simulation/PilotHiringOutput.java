/*
 * A result row of trip and dry-run counts, each paired with a text info field. Lombok's
 * constructor takes all nine fields in declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.simulation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class PilotHiringOutput {
    Long pilotId;
    Long hubId;
    int totalTrips;
    int totalDrivingTrips;
    String drivingTripsInfo;
    int totalDryRuns;
    String dryRunInfo;
    int dryWithOutVehicle;
    String dryRunWithOutVehicleInfo;
}
