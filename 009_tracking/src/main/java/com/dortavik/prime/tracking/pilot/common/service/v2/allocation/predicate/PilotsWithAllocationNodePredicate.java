/*
 * Hazelcast query predicate that keeps non-primary pilots having an allocation node, optionally
 * limited to one given allocation node.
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
public class PilotsWithAllocationNodePredicate implements Predicate<Long, PilotCacheObject>,
    Serializable {

  private static final Logger log = LoggerFactory.getLogger(PilotsWithAllocationNodePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private NodeDto allocationNodeDto;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      PilotCacheObject p = mapEntry.getValue();
      // A null allocationNodeDto acts as a wildcard: any pilot with some allocation node passes,
      // as long as it is not primary. A pilot with no allocation node is dropped before the other
      // checks run. An exception from reading the primary flag is logged and excludes the entry.
      return p.getAllocationNodeDto() != null &&
              (null == allocationNodeDto || p.getAllocationNodeDto().equals(allocationNodeDto)) && !p.getIsPrimary();
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }

}
