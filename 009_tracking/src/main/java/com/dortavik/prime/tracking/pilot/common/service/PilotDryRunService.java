/*
 * Turns a pilot dry-run request into one dry-run activity per listed pilot, but only when the
 * request names no vehicle; any request with a vehicle number is refused with PrimeException. For
 * each pilot, a PilotActivityDto is built from the request and tagged with the initiating node,
 * then its pilot id and expected start time go with the request's start and end nodes to
 * ActivityCreationService.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotDryRunService {

  private static final Logger log = LoggerFactory.getLogger(PilotDryRunService.class);

  @Autowired
  private ActivityService pilotActivityService;
  @Autowired
  private VehicleTrackingTriggerService vehicleTriggerService;
  @Autowired
  private ActivityCreationService activityCreationService;

  public void createNewDryRun(PilotDryRunRequestDto dryRunRequest, NodeType initiatingNodeType,
      Long initiatingNodeId) throws PrimeException {
    // A null or empty vehicle number both mean no vehicle, while a blank string such as " " is not
    // empty and is rejected.
    if (dryRunRequest.getVehicleNumber() != null && !dryRunRequest.getVehicleNumber().isEmpty()) {
      log.debug("creating dry run with vehicle");
      // dry runs with a vehicle are rejected
      throw new PrimeException("Dry run with vehicle not allowed");
    } else {
      log.debug("creating dry run without vehicle");
      createDryrunWithoutVehicle(dryRunRequest, initiatingNodeType, initiatingNodeId);
    }
  }

  private void createDryrunWithoutVehicle(PilotDryRunRequestDto dryRunRequest,
      NodeType initiatingNodeType, Long initiatingNodeId) {
    // only the first pilot in the request is marked as the driving one
    boolean isDrivingDriver = true;
    // An empty pilot list creates no activities and raises no error.
    for (PilotDto pilotDto : dryRunRequest.getPilots()) {
      PilotActivityDto pad = new PilotActivityDto(dryRunRequest,
          pilotDto, isDrivingDriver, dryRunRequest.getAssociatedUserId());
      isDrivingDriver = false;
      pad.setAssociatedNode(new NodeDto(initiatingNodeId, initiatingNodeType, null));
      // The creation DTO takes only the pilot id and expected start time from pad, so the driving
      // flag and associated node set above are not passed on.
      activityCreationService.createDryRunWithoutVehicle(DryRunWOVCreationDto.builder()
          .pilotId(pad.getPilotId()).startNode(dryRunRequest.getStartNode())
          .endNode(dryRunRequest.getEndNode()).startTime(pad.getExpectedStartTime()).build());
    }

  }
}
