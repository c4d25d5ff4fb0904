package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches pilots in pilotState, wherever they are. A pilot with a null state throws; the exception
 * is logged and the pilot is excluded.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotsWithStatePredicate implements Predicate<Long, PilotCacheObject>, Serializable {

  private static final Logger log = LoggerFactory.getLogger(PilotsWithStatePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private PilotState pilotState;

  @Override
  public boolean apply(Map.Entry<Long, PilotCacheObject> mapEntry) {
    try {
      return mapEntry.getValue().getPilotState().equals(pilotState);
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }
}
