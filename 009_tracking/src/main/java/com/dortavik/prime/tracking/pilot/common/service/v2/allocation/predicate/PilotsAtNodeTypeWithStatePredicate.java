/*
 * Hazelcast query predicate that keeps pilots in a given state whose current node has a given node
 * type and is also their allocation node, meaning the pilot sits at the node it is allocated to.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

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
public class PilotsAtNodeTypeWithStatePredicate implements Predicate<Long, PilotCacheObject> {

  private static final Logger log = LoggerFactory
      .getLogger(PilotsAtNodeTypeWithStatePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private NodeType nodeType;
  private PilotState pilotState;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      PilotCacheObject p = mapEntry.getValue();
      // Calling equals on the criteria lets a null cached state simply fail to match. A null
      // current node throws, is logged and excludes the entry, as does a null criterion field.
      return pilotState.equals(p.getPilotState()) &&
          nodeType.equals(p.getCurrentNodeDto().getNodeType())
          && p.getCurrentNodeDto().equals(p.getAllocationNodeDto());
    } catch (Exception e) {
      log.error("Predicate", e);
      return false;
    }
  }

}
