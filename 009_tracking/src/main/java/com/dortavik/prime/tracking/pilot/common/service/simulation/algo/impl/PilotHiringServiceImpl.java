/*
 * Hires simulated pilots to cover a shortfall at a tracking's node and records each hire in maps
 * owned by the caller. fullfillDemand loops once per required pilot. Each time it asks
 * hireNewPilotFor for a pilot, then adds it to the section counts, the per-parent-node hired
 * lists, the flat pilot list and the home or away lists of the tracking's node. hireNewPilotFor
 * picks the pilot's node; with its preference flag set to false it uses the tracking's own node
 * and sets up no dry run. The static hiringNumbers counter goes into each new pilot and advances
 * after each hire, so every call shares it.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.constants.simulation.HiringConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.PitstopPilotNumber;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.AllocationAlgoService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.PilotHiringService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this as a singleton bean, but the counters below are static, so they are shared
 * beyond the bean as well.
 */
@Service
public class PilotHiringServiceImpl implements PilotHiringService {

  private static final Logger log = LoggerFactory.getLogger(PilotHiringServiceImpl.class);

  @Autowired
  AllocationAlgoService allocationAlgoService;

  /**
   * Counter handed to each new PilotStateDTO as its first constructor argument; fullfillDemand
   * increments it once per hire, and it keeps its value for the life of the class.
   */
  public static Long hiringNumbers = 1l;

  public static Long planKey = 1l;

  /**
   * Mutates inputPilotMap, inputPilotList, hiredPilotsMap and sectionWisePilotMap in place; the
   * returned list holds only the pilots hired in this call, in hiring order.
   */
  @Override
  public List<PilotStateDTO> fullfillDemand(VehicleNodeTrackingDTO tracking, int pilotsRequired,
      Map<NodeDto, HomeAwayList> inputPilotMap, List<PilotStateDTO> inputPilotList,
      Map<NodeDto, List<PilotStateDTO>> hiredPilotsMap,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      Map<Set<NodeDto>, Map<NodeDto, Long>> sectionWisePilotMap,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap, String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {

    // A client-warehouse node gets no hires, and none of the caller's maps are touched.
    if(tracking.getNode().getNodeType() == NodeType.CLIENT_WAREHOUSE){
      return new ArrayList<>();
    }
    List<PilotStateDTO> pilotStateDTOs = new ArrayList<>();

    // A pilotsRequired of zero or less skips the loop and returns an empty list.
    for (int i = 0; i < pilotsRequired; i++) {

      PilotStateDTO newPilot = hireNewPilotFor(tracking, hiredPilotsMap, inputTrackingNodeMap,
          inputTrackingsMap, pilotDummyActivityMap, dummyPilotActivityMap, thisRunId,
          simulatedPilotActivityPlanMap);
      pilotStateDTOs.add(newPilot);

      // The section is keyed by this tracking's node and the next tracking's node, so
      // getNextTracking() must be non-null here.
      populateSectionWisePilotMap(sectionWisePilotMap, newPilot.getId(), newPilot.getParentNode(),
          tracking.getNode(), tracking.getNextTracking().getNode());

      // Existing list for the pilot's parent node is extended; a null or empty entry is replaced
      // by a fresh list, which is why the put below is needed.
      List<PilotStateDTO> pilotStateDTOList = hiredPilotsMap.get(newPilot.getParentNode());
      if (CollectionUtils.isEmpty(pilotStateDTOList)) {
        pilotStateDTOList = new ArrayList<>();
      }
      pilotStateDTOList.add(newPilot);
      hiredPilotsMap.put(newPilot.getParentNode(), pilotStateDTOList);

      inputPilotList.add(newPilot);

      // The HomeAwayList is keyed by the tracking's node, not the pilot's parent node, and is
      // created on first use.
      HomeAwayList homeAwayList = inputPilotMap.get(tracking.getNode());
      if (homeAwayList == null) {
        homeAwayList = new HomeAwayList();
      }

      // A pilot whose parent node is the node it is hired for counts as home; any other parent
      // node counts as away.
      if (newPilot.getParentNode().equals(tracking.getNode())) {
        Map<NodeDto, List<PilotStateDTO>> homePilotsMap = homeAwayList.getHomePilots();
        if (CollectionUtils.isEmpty(homePilotsMap)) {
          homePilotsMap = new HashMap<>();
        }

        // Inside the home map the key is again the tracking's node, so all home hires for this
        // node share one list.
        List<PilotStateDTO> homePilots = homePilotsMap.get(tracking.getNode());
        if (CollectionUtils.isEmpty(homePilots)) {
          homePilots = new ArrayList<>();
        }

        homePilots.add(newPilot);
        // Putting the list and map back attaches them when they were freshly created above.
        homePilotsMap.put(tracking.getNode(), homePilots);
        homeAwayList.setHomePilots(homePilotsMap);
      } else{
        Map<NodeDto, List<PilotStateDTO>> awayPilotsMap = homeAwayList.getAwayPilots();
        if (CollectionUtils.isEmpty(awayPilotsMap)) {
          awayPilotsMap = new HashMap<>();
        }

        // Away pilots are grouped under the tracking's node, the same as home pilots, not under
        // their parent node.
        List<PilotStateDTO> awayPilots = awayPilotsMap.get(tracking.getNode());
        if (CollectionUtils.isEmpty(awayPilots)) {
          awayPilots = new ArrayList<>();
        }

        awayPilots.add(newPilot);
        awayPilotsMap.put(tracking.getNode(), awayPilots);
        homeAwayList.setAwayPilots(awayPilotsMap);
      }

      // Writing the HomeAwayList back is what stores a newly created one; for an existing one it
      // is a no-op.
      inputPilotMap.put(tracking.getNode(), homeAwayList);

      // Incremented after the pilot is built and recorded, so the next iteration's pilot receives
      // the next number.
      hiringNumbers++;
    }

    return pilotStateDTOs;
  }

  /**
   * Builds one pilot for the tracking. It reads the tracking's node and the next tracking's node,
   * so both trackings must be non-null. The maps are passed on only to the dry-run calls.
   */
  public PilotStateDTO hireNewPilotFor(VehicleNodeTrackingDTO tracking,
      Map<NodeDto, List<PilotStateDTO>> hiredPilotsMap,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap, String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {

    // With this false, the first branch below runs: preferredNodeDto becomes the source node, and
    // both dry-run flags and dryRunTracking keep their initial values.
    Boolean respectPreferenceMap = false;
    NodeDto sourceNode = tracking.getNode();
    NodeDto destinationNode = tracking.getNextTracking().getNode();
    NodeDto preferredNodeDto = null;
    boolean createDryRunOnHiring = false, createDryRunWithoutVehicle = false;
    VehicleNodeTrackingDTO dryRunTracking = null;
    if (!respectPreferenceMap) {
      preferredNodeDto = sourceNode;
    } else {
      if(destinationNode.getNodeType() == NodeType.CLIENT_WAREHOUSE){
        preferredNodeDto = sourceNode;
      }
      else {
        preferredNodeDto = HiringConstants.PREFERRED_PITSTOP_MAP
            .get(new HashSet<>(Arrays.asList(tracking.getNextTracking().getNode(), tracking.getNode())));
      }
      Map<Long, PitstopPilotNumber> hiringPreference = PitstopPilotNumber.getPitstopPilotMap();

      // pilots already hired at source and destination
      int pilotsAtSourceNode = 0;
      if (!CollectionUtils.isEmpty(hiredPilotsMap.get(sourceNode))) {
        pilotsAtSourceNode = hiredPilotsMap.get(sourceNode).size();
      }

      int pilotsAtDestinationNode = 0;
      if (!CollectionUtils.isEmpty(hiredPilotsMap.get(destinationNode))) {
        pilotsAtDestinationNode = hiredPilotsMap.get(destinationNode).size();
      }

      PitstopPilotNumber sourceHiringCap = hiringPreference.get(sourceNode.getNodeId());
      PitstopPilotNumber destinationHiringCap = hiringPreference.get(destinationNode.getNodeId());

      if (sourceHiringCap == null && destinationHiringCap == null) {
        if (preferredNodeDto == null) {
          preferredNodeDto = sourceNode;
        }
      } else if (sourceHiringCap != null && destinationHiringCap == null) {
        if (preferredNodeDto != null) {
          if (preferredNodeDto.equals(sourceNode) && (sourceHiringCap.getInitialBuffer() == null
              || pilotsAtSourceNode < sourceHiringCap.getInitialBuffer())) {
            preferredNodeDto = sourceNode;
          } else {
            preferredNodeDto = destinationNode;
          }
        } else if (sourceHiringCap.getInitialBuffer() != null
            && pilotsAtSourceNode >= sourceHiringCap.getInitialBuffer()) {
          preferredNodeDto = destinationNode;
        } else {
          preferredNodeDto = sourceNode;
        }

      } else if (sourceHiringCap == null && destinationHiringCap != null) {
        if (preferredNodeDto != null) {
          if (preferredNodeDto.equals(destinationNode) && (
              destinationHiringCap.getInitialBuffer() == null
                  || pilotsAtDestinationNode < destinationHiringCap.getInitialBuffer())) {
            preferredNodeDto = destinationNode;
          } else {
            preferredNodeDto = sourceNode;
          }
        } else {
          preferredNodeDto = sourceNode;
        }

      } else if (sourceHiringCap != null && destinationHiringCap != null) {
        if (preferredNodeDto != null) {
          if (preferredNodeDto.equals(sourceNode)) {
            if (sourceHiringCap.getMaxPilots() == null
                || pilotsAtSourceNode < sourceHiringCap.getInitialBuffer()) {
              preferredNodeDto = sourceNode;
            } else if (destinationHiringCap.getMaxPilots() == null
                || pilotsAtDestinationNode < destinationHiringCap.getInitialBuffer()) {
              preferredNodeDto = destinationNode;
            } else {
              preferredNodeDto = sourceNode;
            }
          } else {
            if (destinationHiringCap.getMaxPilots() == null
                || pilotsAtDestinationNode < destinationHiringCap.getInitialBuffer()) {
              preferredNodeDto = destinationNode;
            } else if (sourceHiringCap.getMaxPilots() == null
                || pilotsAtSourceNode < sourceHiringCap.getInitialBuffer()) {
              preferredNodeDto = sourceNode;
            } else {
              preferredNodeDto = destinationNode;
            }
          }
        } else {
          if (sourceHiringCap.getMaxPilots() == null
              || pilotsAtSourceNode < sourceHiringCap.getInitialBuffer()) {
            preferredNodeDto = sourceNode;
          } else if (destinationHiringCap.getMaxPilots() == null
              || pilotsAtDestinationNode < destinationHiringCap.getInitialBuffer()) {
            preferredNodeDto = destinationNode;
          } else {
            preferredNodeDto = sourceNode;
          }
        }
      }

      if(!destinationNode.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
        // If one of the source / destination is a mother pitstop, respect its boundary
        Set<Long> mpsNodeIds = HiringConstants.MOTHER_PITSTOP_LIST.keySet();
        if (!Collections.disjoint(mpsNodeIds, Arrays.asList(sourceNode.getNodeId(), destinationNode.getNodeId()))) {
          if (sourceNode.equals(destinationNode)) {
            // Same node on both ends, keep the pilot there
            preferredNodeDto = sourceNode;
          } else if (mpsNodeIds.contains(sourceNode.getNodeId()) && !mpsNodeIds
              .contains(destinationNode.getNodeId())) {
            // leaving a mother pitstop, hire at the destination
            preferredNodeDto = destinationNode;
          } else {
            preferredNodeDto = sourceNode;
          }
        }
      }

      if (!preferredNodeDto.equals(tracking.getNode())) {
        Long tatConsidered = allocationAlgoService
            .getTatForPilotDryRun(destinationNode, sourceNode);
        List<VehicleNodeTrackingDTO> trackings = allocationAlgoService
            .findTrackingOnWhichDryRunCanBeInitiated(preferredNodeDto, tracking.getNode(), null,
                inputTrackingNodeMap, inputTrackingsMap, PilotAllocationConstant.DRY_RUN_TYPE.SHORTAGE,
                tracking.getEtd().getMillis() - tatConsidered - 3600000L,
                tracking.getEtd().getMillis());

        if (CollectionUtils.isEmpty(trackings)) {
          if(!HiringConstants.MOTHER_PITSTOP_LIST.keySet().contains(sourceNode.getNodeId())) {
            preferredNodeDto = sourceNode;
          }
          else{
            createDryRunWithoutVehicle = true;
          }
        }
        else {
          createDryRunOnHiring = true;
          dryRunTracking = trackings.get(0);
        }
      }
    }

    // The pilot receives the current hiringNumbers value, the tracking's ETA, the chosen node and
    // the tracking's node, and starts in WAITING_AT_NODE.
    PilotStateDTO pilot = new PilotStateDTO(hiringNumbers, tracking.getEta(), preferredNodeDto,
        tracking.getNode(), PilotState.WAITING_AT_NODE, null);

    // Dry-run work happens here only if one of the two flags was set while choosing the node;
    // otherwise the pilot is returned unchanged.
    if(createDryRunWithoutVehicle){
      Long tat = tracking.getNextTracking().getEta().getMillis() - tracking.getEtd().getMillis();
      Long tripStartTime = tracking.getEtd().getMillis() - tat;
      allocationAlgoService
          .logPilotWiseDummyActivityMap(null, pilot, dummyPilotActivityMap, thisRunId, preferredNodeDto,
              sourceNode, new DateTime(tripStartTime), tripStartTime + tat, simulatedPilotActivityPlanMap);
    }
    else if (createDryRunOnHiring) {
      List<PilotStateDTO> newPilots = new ArrayList<>();
      newPilots.add(pilot);
      allocationAlgoService
          .allocateSelectedPilots(dryRunTracking, inputTrackingsMap, newPilots, null, true,
              pilotDummyActivityMap, dummyPilotActivityMap, thisRunId, simulatedPilotActivityPlanMap);
    }

    return pilot;
  }

  /**
   * Counts hired pilots per section, split by the parent node they were hired at. Example: two
   * hires with parent P on the section between A and B leave {A,B} -> {P: 2}.
   */
  private void populateSectionWisePilotMap(Map<Set<NodeDto>, Map<NodeDto, Long>> sectionWisePilotMap,
      Long pilotId, NodeDto parentNode, NodeDto sourceNode, NodeDto destinationNode) {
    // A missing endpoint logs an error and leaves the map unchanged rather than counting under a
    // partial key.
    if (sourceNode == null || destinationNode == null) {
      log.error("null source or destination {}, {}", sourceNode, destinationNode);
      return;
    }

    // The key is an unordered set, so A->B and B->A update the same counter; if source equals
    // destination, the set has one element.
    Set<NodeDto> key = new HashSet<>(Arrays.asList(sourceNode, destinationNode));

    Map<NodeDto, Long> distribution = sectionWisePilotMap.get(key);

    // An absent or empty distribution is replaced by a new map, which the final put stores.
    if (CollectionUtils.isEmpty(distribution)) {
      distribution = new HashMap<>();
    }

    // A first-seen parent node is seeded with 0 so the increment below yields 1; afterwards each
    // call adds exactly one.
    Long count = distribution.get(parentNode);
    if (count == null) {
      distribution.put(parentNode, 0l);
    }

    count = distribution.get(parentNode);
    count += 1;

    distribution.put(parentNode, count);
    // Re-putting stores a newly created distribution; for an existing one it replaces the entry
    // with the same map.
    sectionWisePilotMap.put(key, distribution);
  }

}
