/*
 * Hazelcast query predicate that keeps cached pilots whose pilot id is in a given list and whose
 * active-priority-rank value matches activeForAllocation by ==. Fields are the criteria and are
 * filled through the constructor or the setters.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotWithPilotIdInAndActiveForAllocationPredicate implements Predicate<Long, PilotCacheObject>, Serializable {

  private static final Logger log = LoggerFactory
      .getLogger(PilotWithPilotIdInAndActiveForAllocationPredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private List<Long> pilotIds;
  private Boolean activeForAllocation;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      // A null id list matches no entry. Any exception while reading the entry is logged, and that
      // entry is left out rather than failing the query.
      return pilotIds != null && pilotIds.contains(mapEntry.getValue().getPilotId())
          && activeForAllocation == mapEntry.getValue().getActivePriorityRank();
    } catch (Exception e) {
      log.error("Predicate", e);
      return false;
    }
  }
}
