/*
 * Stores and reads the next call times of pilots, either for one pilot or as maps keyed by pilot
 * id, and clears a pilot's entry.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotNextCall;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The pilot next call service, implemented by PilotNextCallServiceImpl.
 */
public interface PilotNextCallService {
  DateTime getTopPilotNextCallTimestamp(Long pilotId);
  PilotNextCall setPilotNextCallTimestamp(Long pilotId, DateTime timestamp);
  /**
   * The endTimestamp argument bounds the times that are placed in the map.
   */
  Map<Long, DateTime> getPilotIdToNextCallTimestampMapBefore(List<Long> pilotIds, DateTime endTimestamp);
  void clear(Long pilotId);
  Map<Long, DateTime> getPilotIdToLastCalledTimestampMap(List<Long> pilotIds);
  Map<Long, DateTime> getPilotIdToNextScheduledCallTimestamp(List<Long> pilotIds);
}
