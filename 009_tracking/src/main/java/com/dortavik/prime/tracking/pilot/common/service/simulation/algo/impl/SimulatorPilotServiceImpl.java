/*
 * Builds and queries a supply pool of pilot states for a simulation. getInputPilotMap groups
 * pilots by the pitstop they are allocated till, then splits each group into home pilots (whose
 * parent node is that pitstop) and away pilots keyed by their parent pitstop. getHomePilotsAtHub
 * and getDestinationPilotsAtHub read from that pool. getRequiredPilotSpecifications works out how
 * many pilots a tracking still lacks. The split methods add pilots from an input list to output
 * lists that the caller supplies.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.RequiredPilots;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorPilotService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SimulatorPilotServiceImpl implements SimulatorPilotService {

  @Override
  /**
   * @return map of pilots allocated till the same pitstop, split into home and away pilots
   */
  public Map<NodeDto, HomeAwayList> getInputPilotMap(List<PilotStateDTO>
      inputPilots) {
    Map<NodeDto, List<PilotStateDTO>> allocatedTillHubPilotMap = new HashMap<>();

    for (PilotStateDTO pilot : inputPilots) {
      NodeDto nodeDto = pilot.getAllocatedTillNode();
      // Pilots with no allocated-till node, or whose node is not a PITSTOP, are left out of the
      // pool entirely.
      if (nodeDto != null && nodeDto.getNodeType() == NodeType.PITSTOP) {
        List<PilotStateDTO> pilots = allocatedTillHubPilotMap.get(nodeDto) ;
        // A list is never stored empty, so this is true only for the first pilot seen at a node;
        // CollectionUtils.isEmpty also treats the null from a missing key as empty.
        if (CollectionUtils.isEmpty(pilots)) {
          pilots = new ArrayList<>();
        }
        pilots.add(pilot);
        allocatedTillHubPilotMap.put(nodeDto, pilots);
      }
    }

    Map<NodeDto, HomeAwayList> supplyMap = new HashMap<>();

    for (Map.Entry<NodeDto, List<PilotStateDTO>> entry : allocatedTillHubPilotMap.entrySet()) {
      NodeDto sourceNode = entry.getKey();
      List<PilotStateDTO> availablePilots = entry.getValue();
      HomeAwayList homeAwayPilotList = new HomeAwayList();
      Map<NodeDto, List<PilotStateDTO>> homePilotMap = new HashMap<>();
      Map<NodeDto, List<PilotStateDTO>> awayPilotMap = new HashMap<>();
      for (PilotStateDTO pilot : availablePilots) {
        // The parent node must be non-null, or equals throws. The home map can hold only one key,
        // the source node itself, which is why getHomePilotsAtHub looks it up with sourceHub.
        if (pilot.getParentNode().equals(sourceNode)) {
          if (homePilotMap.get(sourceNode) != null) {
            List<PilotStateDTO> homePilotList = homePilotMap.get(sourceNode);
            homePilotList.add(pilot);
            homePilotMap.put(sourceNode, homePilotList);
          } else {
            List<PilotStateDTO> tmpList = new ArrayList<>();
            tmpList.add(pilot);
            homePilotMap.put(sourceNode, tmpList);
          }
        } else {
          // The away key is a new NodeDto built from the parent's id with type PITSTOP, so callers
          // must look up away pilots with a NodeDto equal to one built this way.
          if (awayPilotMap.get(new NodeDto(pilot.getParentNode().getNodeId(), NodeType.PITSTOP)) != null) {
            List<PilotStateDTO> awayPilotList = awayPilotMap.get(
                new NodeDto(pilot.getParentNode().getNodeId(), NodeType.PITSTOP));
            awayPilotList.add(pilot);
            awayPilotMap.put(new NodeDto(pilot.getParentNode().getNodeId(), NodeType.PITSTOP),
                awayPilotList);
          } else {
            List<PilotStateDTO> tmpList = new ArrayList<>();
            tmpList.add(pilot);
            awayPilotMap.put(new NodeDto(pilot.getParentNode().getNodeId(), NodeType.PITSTOP),
                tmpList);
          }
        }
      }
      homeAwayPilotList.setHomePilots(homePilotMap);
      homeAwayPilotList.setAwayPilots(awayPilotMap);
      // Example: pilot A (parent P1, till P1) and pilot B (parent P2, till P1) give P1 -> home
      // {P1: [A]}, away {P2 as PITSTOP: [B]}.
      supplyMap.put(sourceNode, homeAwayPilotList);
    }
    return supplyMap;
  }

  /**
   * @return non home destination pilots at source hub's pitstop
   */
  @Override
  public List<PilotStateDTO> getDestinationPilotsAtHub(Map<NodeDto, HomeAwayList> supplyPool,
      NodeDto sourceHub, NodeDto destinationHub) {
    // The result is null, not an empty list, when the source hub is absent, when it has no away
    // pilots, or when no away pilot belongs to destinationHub.
    List<PilotStateDTO> pilots = null;
    if (supplyPool.get(sourceHub) == null
        || CollectionUtils.isEmpty(supplyPool.get(sourceHub).getAwayPilots())) {
      return pilots;
    } else {
      pilots = supplyPool.get(sourceHub).getAwayPilots().get(destinationHub);
    }
    return pilots;
  }

  /**
   * @return home pilots stationed at the source hub's pitstop
   */
  @Override
  public List<PilotStateDTO> getHomePilotsAtHub(Map<NodeDto, HomeAwayList> supplyPool,
      NodeDto sourceHub) {
    // The result is null when the source hub is absent or has no home pilots.
    List<PilotStateDTO> homePilots = null;
    if (null == supplyPool.get(sourceHub) || CollectionUtils
        .isEmpty(supplyPool.get(sourceHub).getHomePilots())) {
      return homePilots;
    } else {
      homePilots = supplyPool.get(sourceHub).getHomePilots().get(sourceHub);
    }
    return homePilots;
  }

  /**
   * Returns null when the tracking already has enough pilots. On a double-driver route it asks for
   * 2 minus the number of DOUBLE_DRIVER pilots already assigned. For example, one assigned double
   * driver who is not driving gives RequiredPilots(1, true, DOUBLE_DRIVER). Pilots with any other
   * role are ignored, and each role must be non-null.
   */
  @Override
  public RequiredPilots getRequiredPilotSpecifications(Map<VehicleNodeTrackingDTO, List<TripPilotDTO>>
      inputTrackingsMap, VehicleNodeTrackingDTO tracking) {
    RequiredPilots requiredPilotsDetail = null;
    List<TripPilotDTO> doubleDrivers = new ArrayList<>();
    TripPilotDTO primaryPilot = null;
    List<TripPilotDTO> assignedPilots = inputTrackingsMap.get(tracking);
    boolean drivingPilotPresent = false;
    if (!CollectionUtils.isEmpty(assignedPilots)) {
      for (TripPilotDTO p : assignedPilots) {
        if (p.getRole().equals(PilotRole.DOUBLE_DRIVER)) {
          doubleDrivers.add(p);
          if (p.isDrivingPilot()) {
            drivingPilotPresent = true;
          }
        } else if (p.getRole().equals(PilotRole.PRIMARY)) {
          primaryPilot = p;
          // A primary pilot always counts as the driving pilot.
          drivingPilotPresent = true;
        }
      }
    }
    if (tracking.isDoubleDriverRoute()){
      if(doubleDrivers.size()<2) {
        requiredPilotsDetail = new RequiredPilots(2-doubleDrivers.size(),!drivingPilotPresent, PilotRole.DOUBLE_DRIVER);
      }
    } else {
      // On a single-driver route, one double driver is enough to need no primary.
      if (primaryPilot==null && doubleDrivers.size()==0) {
        requiredPilotsDetail = new RequiredPilots(1,true,PilotRole.PRIMARY);
      }
    }

    return requiredPilotsDetail;
  }

  /**
   * LEAVE and REST count as off duty; every other state counts as on duty. The pilots are appended
   * to the output lists, and both whole lists are then sorted by allocated-till time, including
   * anything already in them and even when homePilots is empty.
   */
  @Override
  public void splitHomePilotsIntoOnAndOffDuty(List<PilotStateDTO> homeOffDutyPilots, List<PilotStateDTO> homeOnDutyPilots,
      List<PilotStateDTO> homePilots) {
    if (!CollectionUtils.isEmpty(homePilots)) {
      homePilots.forEach(
          pilotStates -> {
            if (pilotStates.getPilotState().equals(PilotState.LEAVE) || pilotStates
                .getPilotState().equals(PilotState.REST)) {
              homeOffDutyPilots.add(pilotStates);
            } else {
              homeOnDutyPilots.add(pilotStates);
            }
          }
      );
    }
    PilotStateDTO.sortPilotStateDTOByAllocatedTillTime(homeOnDutyPilots);
    PilotStateDTO.sortPilotStateDTOByAllocatedTillTime(homeOffDutyPilots);
  }

  /**
   * Only the RUNNING state goes to the running list. Any other state, including null, goes to the
   * on-pitstop list because == does not throw. The output lists are not sorted.
   */
  public void splitAwayPilotsIntoOnPitstopAndRunningOnTripDuty(List<PilotStateDTO> awayOnPitstopPilots,
      List<PilotStateDTO> awayRunningOnTripPilots, List<PilotStateDTO> awayPilots) {
    if (!CollectionUtils.isEmpty(awayPilots)) {
      awayPilots.forEach(
          pilotStates -> {
            if (pilotStates.getPilotState() == PilotState.RUNNING) {
              awayRunningOnTripPilots.add(pilotStates);
            } else {
              awayOnPitstopPilots.add(pilotStates);
            }
          }
      );
    }
  }

  /**
   * 14,400,000 ms is 4 hours. For example, an ETD of 10:00 and an allocated-till time of 05:00
   * differ by 5 hours, so that pilot goes to the more-wait list. A gap of exactly 4 hours, or a
   * pilot free after the ETD, goes to the less-wait list.
   */
  public void splitAwayPilotsIntoOnPitstopWaitTimeBasis(List<PilotStateDTO> awayOnPitstopPilotsMoreWait,
      List<PilotStateDTO> awayOnPitstopPilotsLessWait, List<PilotStateDTO> awayOnPitstopPilots, VehicleNodeTrackingDTO tracking) {
    if (!CollectionUtils.isEmpty(awayOnPitstopPilots)) {
      awayOnPitstopPilots.forEach(
          pilotStates -> {
          // wait threshold of 4 hours in millis
          if (tracking.getEtd().getMillis() - pilotStates.getAllocatedTillTime().getMillis()
              > 14400000L) {
            // more wait pilots
            awayOnPitstopPilotsMoreWait.add(pilotStates);
          } else {
            awayOnPitstopPilotsLessWait.add(pilotStates);
          }
        }
      );
    }
  }
}
