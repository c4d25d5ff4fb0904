/*
 * Records each call as one new simulation log entity built from all seven arguments and saves it
 * through the log repository. Nothing here merges, checks or deduplicates entries, so repeated
 * calls with the same data store repeated records.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.logging.impl;

import com.dortavik.prime.tracking.pilot.common.dto.AllocatedPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotAllocationSimulationLog;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.PilotAllocationSimulationLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.simulation.logging.PilotAllocationSimulationLogService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAllocationSimulationLogServiceImpl implements PilotAllocationSimulationLogService {

  @Autowired PilotAllocationSimulationLogRepository logRepository;

  @Override
  public void log(
      List<VehicleNodeTrackingPilotsDTO> inputTrackingList,
      List<PilotStateDTO> inputPilotStates,
      List<AllocatedPilotsDTO> outputTrackings,
      DateTime startTime,
      DateTime endTime,
      String dataSource,
      List<DryRunWOVDTO> dryRunWOV) {

    // The arguments go to the constructor in this exact order. Start and end time share a type, so
    // swapping them would still compile while storing reversed times.
    PilotAllocationSimulationLog log =
        new PilotAllocationSimulationLog(
            inputTrackingList,
            inputPilotStates,
            outputTrackings,
            startTime,
            endTime,
            dataSource,
            dryRunWOV);
    // Any failure from the repository's save propagates to the caller, because this method neither
    // catches nor retries it.
    logRepository.save(log);
  }
}
