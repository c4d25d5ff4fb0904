/*
 * Hazelcast query predicate that keeps pilots whose home node equals a given node.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.io.Serializable;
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
public class PilotsWithHomeNodePredicate implements Predicate<Long, PilotCacheObject>, Serializable {

  private static final Logger log = LoggerFactory.getLogger(PilotsWithHomeNodePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private NodeDto homeNode;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      // Equality is called on the cached home node, so a pilot without one throws. The exception
      // is logged, and that pilot is excluded instead of aborting the query.
      return mapEntry.getValue().getHomeNode().equals(homeNode);
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }
}
