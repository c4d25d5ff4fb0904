/*
 * Hazelcast query predicate that finds pilots allocated to a given node who will be free before a
 * deadline, excluding any pilot currently at a client warehouse.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotsAvailableForNodeBeforePredicate implements Predicate<Long, PilotCacheObject>,
    Serializable {

  private static final Logger log = LoggerFactory
      .getLogger(PilotsAvailableForNodeBeforePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private NodeDto nodeDto;
  private DateTime endTimestamp;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      PilotCacheObject p = mapEntry.getValue();
      // The next-available time must be strictly before the deadline. With an end of 10:00, a
      // pilot free at 09:59 matches, but one free at 10:00 does not. A null endTimestamp makes
      // Joda compare against the current time. A null current node throws, is logged and excludes
      // the pilot.
      return nodeDto.equals(p.getAllocationNodeDto()) && !p.getCurrentNodeDto().getNodeType()
          .equals(NodeType.CLIENT_WAREHOUSE)
          && p.getNextAvailableTimestamp() != null
          && p.getNextAvailableTimestamp().isBefore(endTimestamp);
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }

}
