/*
 * Groups pilot states by node into three maps (home, away and away-dry) and offers a copy
 * constructor that rebuilds each map with new lists of cloned pilot states, reusing the node keys
 * as they are.
 */
package com.dortavik.prime.tracking.pilot.common.dto.simulation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.util.CollectionUtils;

@Getter
@Setter
@NoArgsConstructor
public class HomeAwayList {

  private Map<NodeDto, List<PilotStateDTO>> homePilots;
  private Map<NodeDto, List<PilotStateDTO>> awayPilots;
  private Map<NodeDto, List<PilotStateDTO>> awayDryPilots;

  /**
   * Returns a new HashMap, which is empty for null or empty input; each key maps to a new list of
   * clones, or to an empty list when its source list is null or empty.
   */
  private Map<NodeDto, List<PilotStateDTO>> copyHomeAwayList(Map<NodeDto, List<PilotStateDTO>> pilots) {

    Map<NodeDto, List<PilotStateDTO>> pilotsForObservationWindow = new HashMap<>();
    if (CollectionUtils.isEmpty(pilots)) {
      return pilotsForObservationWindow;
    }
    for (NodeDto home : pilots.keySet()) {
      List<PilotStateDTO> homePilotsList = new ArrayList<>();
      if (!CollectionUtils.isEmpty(pilots.get(home))) {
        try {
          for (PilotStateDTO pilotStateDTO : pilots.get(home)) {
            homePilotsList.add(pilotStateDTO.clone());
          }
        } catch (Exception e) {
          // a failed clone leaves the list with the pilots copied so far
        }
      }
      // The key is added even after a failed clone, so every source node appears in the result.
      pilotsForObservationWindow.put(home, homePilotsList);
    }
    return pilotsForObservationWindow;
  }

  /**
   * Reads the three maps from the source through its getters; a null argument throws
   * NullPointerException.
   */
  public HomeAwayList(HomeAwayList homeAwayList) {

    Map<NodeDto, List<PilotStateDTO>> homePilots = homeAwayList.getHomePilots();
    Map<NodeDto, List<PilotStateDTO>> awayPilots = homeAwayList.getAwayPilots();
    Map<NodeDto, List<PilotStateDTO>> awayDryPilots = homeAwayList.getAwayDryPilots();

    this.homePilots = copyHomeAwayList(homePilots);
    this.awayPilots = copyHomeAwayList(awayPilots);
    this.awayDryPilots = copyHomeAwayList(awayDryPilots);

  }

}
