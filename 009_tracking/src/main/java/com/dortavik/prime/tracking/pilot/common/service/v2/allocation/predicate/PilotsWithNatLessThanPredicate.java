package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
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

/**
 * Matches pilots whose next available time is strictly before closeWindow. Pilots without a next
 * available time are excluded. A null closeWindow is read by Joda as the current instant.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotsWithNatLessThanPredicate implements Predicate<Long, PilotCacheObject>,
    Serializable {

  private static final Logger log = LoggerFactory.getLogger(PilotsWithNatLessThanPredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private DateTime closeWindow;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      PilotCacheObject p = mapEntry.getValue();
      return p.getNextAvailableTimestamp() != null
          && p.getNextAvailableTimestamp().isBefore(closeWindow);
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }
}
