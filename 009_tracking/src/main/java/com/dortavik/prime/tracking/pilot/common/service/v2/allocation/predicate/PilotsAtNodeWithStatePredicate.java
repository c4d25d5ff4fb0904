/*
 * Hazelcast query predicate that keeps pilots in exactly one given state at exactly one given
 * current node.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.prime.tracking.common.dto.NodeDto;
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
public class PilotsAtNodeWithStatePredicate implements Predicate<Long, PilotCacheObject> {

  private static final Logger log = LoggerFactory.getLogger(PilotsAtNodeWithStatePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private NodeDto nodeDto;
  private PilotState pilotState;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      PilotCacheObject p = mapEntry.getValue();
      // Equality is called on the cached values, so a pilot with a null state or a null current
      // node throws. That exception is logged and the entry falls through to false.
      return p.getPilotState().equals(pilotState) && p.getCurrentNodeDto().equals(nodeDto);
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }

}
