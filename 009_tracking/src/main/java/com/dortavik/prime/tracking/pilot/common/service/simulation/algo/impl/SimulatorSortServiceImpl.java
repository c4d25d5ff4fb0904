/*
 * Sorts lists in place. Trackings are sorted by ETA or ETD in a chosen direction, and pilot states
 * by allocated-till time in ascending order. Both methods reorder the list the caller passes
 * rather than building a new one.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.enums.SortParameter;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorSortService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SimulatorSortServiceImpl implements SimulatorSortService {

  @Override
  public void sortByEtaOrEtd(List<VehicleNodeTrackingDTO> demandPoolInputTrackings, Sort.Direction sortingDirection,
      SortParameter sortParameter) {
    // A null or empty list is left as it is.
    if (CollectionUtils.isEmpty(demandPoolInputTrackings)) {
      return;
    }
    Collections.sort(demandPoolInputTrackings, new Comparator<VehicleNodeTrackingDTO>() {
      @Override
      public int compare(VehicleNodeTrackingDTO t1, VehicleNodeTrackingDTO t2) {
        // Any parameter other than ETA sorts by ETD, and any direction other than ASC sorts
        // descending. For example, ETAs of 9:00 and 8:00 with DESC put 9:00 first.
        if (sortParameter.equals(SortParameter.ETA)) {
          if (t1.getEta().getMillis() < t2.getEta().getMillis()) {
            if(sortingDirection.equals(Sort.Direction.ASC)) {
              return -1;
            } else {
              return 1;
            }
          }
          if (t1.getEta().getMillis() > t2.getEta().getMillis()) {
            if(sortingDirection.equals(Sort.Direction.ASC)) {
              return 1;
            } else {
              return -1;
            }
          }
          // Equal times compare as 0, and Collections.sort is stable, so ties keep their input
          // order.
          return 0;
        } else {
          if (t1.getEtd().getMillis() < t2.getEtd().getMillis()) {
            if(sortingDirection.equals(Sort.Direction.ASC)) {
              return -1;
            } else {
              return 1;
            }
          }
          if (t1.getEtd().getMillis() > t2.getEtd().getMillis()) {
            if(sortingDirection.equals(Sort.Direction.ASC)) {
              return 1;
            } else {
              return -1;
            }
          }
          return 0;
        }
      }
    });
  }

  /**
   * Sorts earliest allocated-till time first and returns the same list it was given. There is no
   * empty check here, and every pilot must have a non-null allocated-till time.
   */
  @Override
  public List<PilotStateDTO> sortPilotsByAllocatedTillTime(List<PilotStateDTO> pilots) {
    Collections.sort(pilots, new Comparator<PilotStateDTO>() {
      @Override
      public int compare(PilotStateDTO p1, PilotStateDTO p2) {
        if (p1.getAllocatedTillTime().getMillis() < p2.getAllocatedTillTime().getMillis()) {
          return -1;
        }
        if (p1.getAllocatedTillTime().getMillis() > p2.getAllocatedTillTime().getMillis()) {
          return 1;
        }
        return 0;
      }
    });
    return pilots;
  }
}
