/*
 * Lombok bean that holds the input trackings and pilot states, the resulting allocated pilots, the
 * dry runs without vehicle, a data source label and Joda start and end times.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.dortavik.prime.tracking.pilot.common.dto.AllocatedPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotsDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PilotAllocationSimulationLog {

    List<VehicleNodeTrackingPilotsDTO> inputTracking;
    List<PilotStateDTO> inputPilotStates;
    List<AllocatedPilotsDTO> outputTrackings;
    /**
     * No constructor here fills startedAt and endedAt from the clock: callers set them, and the
     * no-args constructor leaves them null.
     */
    DateTime startedAt;
    DateTime endedAt;
    String dataSource;
    List<DryRunWOVDTO> dryRunWOV;

}
