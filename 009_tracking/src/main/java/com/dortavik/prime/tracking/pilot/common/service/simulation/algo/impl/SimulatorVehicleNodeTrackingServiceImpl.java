/*
 * Indexes trackings by their node and then by the node of their next tracking. It also reads a
 * tracking's node in a null-safe way. No state is kept between calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorVehicleNodeTrackingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SimulatorVehicleNodeTrackingServiceImpl implements
    SimulatorVehicleNodeTrackingService {

  private static final Logger log = LoggerFactory.getLogger(SimulatorVehicleNodeTrackingServiceImpl.class);

  /**
   * Takes the source node of tracking and embeds the trackings into a map where every key is the
   * node and value is a map of next node to corresponding trackings
   */
  @Override
  public Map getInputTrackingMap(List<VehicleNodeTrackingDTO> inputTrackings) {

    Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputMap = new HashMap<>();

    // Collectors.groupingBy throws if any tracking's node is null.
    Map<NodeDto, List<VehicleNodeTrackingDTO>> hubWiseMap = inputTrackings.stream()
        .collect(Collectors.groupingBy(VehicleNodeTrackingDTO :: getNode));

    for (NodeDto node : hubWiseMap.keySet()) {
      List<VehicleNodeTrackingDTO> trackingsFromNode = hubWiseMap.get(node);

      Map<NodeDto, List<VehicleNodeTrackingDTO>> trackingToMap = new HashMap<>();
      for (VehicleNodeTrackingDTO vnt : trackingsFromNode) {
        // Every tracking must have a non-null next tracking. For example, trackings T1 and T2 from
        // hub A, both going to hub B, end up as A -> {B: [T1, T2]}.
        if (CollectionUtils.isEmpty(trackingToMap.get(vnt.getNextTracking().getNode()))) {
          trackingToMap.put(vnt.getNextTracking().getNode(), new ArrayList<>());
        }
        trackingToMap.get(vnt.getNextTracking().getNode()).add(vnt);
      }

      inputMap.put(node, trackingToMap);
    }
    return inputMap;
  }

  @Override
  public NodeDto getNodeDtoFromTrackingDto(VehicleNodeTrackingDTO trackingDto) {
    // A null tracking gives a null node instead of throwing.
    if (null == trackingDto) {
      return null;
    }
    return trackingDto.getNode();
  }
}
