/*
 * Defines pilot-side helpers for the simulator. They group pilot states by node into HomeAwayList
 * entries, read home or destination pilots at a hub from that map, build a RequiredPilots
 * specification from the trip-pilot map, and split home pilots by duty.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.RequiredPilots;

import java.util.List;
import java.util.Map;

public interface SimulatorPilotService {

  Map<NodeDto, HomeAwayList> getInputPilotMap(List<PilotStateDTO> pilotStates);

  /**
   * The hub and source nodes are passed together, so the result can depend on both the hub and the
   * source node.
   */
  List<PilotStateDTO> getDestinationPilotsAtHub(Map<NodeDto, HomeAwayList> inputPilotMap,
      NodeDto hub, NodeDto source);

  List<PilotStateDTO> getHomePilotsAtHub(Map<NodeDto, HomeAwayList> inputPilotMap, NodeDto hub);

  RequiredPilots getRequiredPilotSpecifications(Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> tripPilotMap,
      VehicleNodeTrackingDTO vehicleNodeTracking);

  /**
   * Returns void and takes onDutyPilot and offDutyPilot as arguments, so any split can reach
   * callers only through those supplied lists.
   */
  void splitHomePilotsIntoOnAndOffDuty(List<PilotStateDTO> homePilots, List<PilotStateDTO> onDutyPilot,
      List<PilotStateDTO> offDutyPilot);

}
