/*
 * Hazelcast query predicate that keeps pilots whose state is any of the listed states and whose
 * current node equals a given node.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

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
public class PilotsAtNodeWithStateInPredicate implements Predicate<Long, PilotCacheObject> {

  private static final Logger log = LoggerFactory
      .getLogger(PilotsAtNodeWithStateInPredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private NodeDto nodeDto;
  private List<PilotState> pilotStates;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      PilotCacheObject p = mapEntry.getValue();
      // An empty state list matches nothing. Equality is called on the criterion node, so a cached
      // pilot without a current node just fails to match. A null criterion list or node throws and
      // is logged, and then no entry matches.
      return pilotStates.contains(p.getPilotState()) && nodeDto.equals(p.getCurrentNodeDto());
    } catch (Exception e) {
      log.error("Predicate", e);
      return false;
    }
  }

}
