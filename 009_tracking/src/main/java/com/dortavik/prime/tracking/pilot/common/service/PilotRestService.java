package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The pilot rest service, implemented by PilotRestServiceImpl.
 */
public interface PilotRestService {
  DateTime getNextAvailabilityTimestamp(Long pilotId, DateTime executionTimestamp, NodeDto homeNode);
  Long getPitstopRestMillis(List<PilotActivity> activities, PilotActivity activity, PilotRole pilotRole);
  DateTime getAvailableTimeAtCurrentNode(Long pilotId, DateTime executionTime, NodeDto homeNode, NodeDto currentNode);
  DateTime getAvailableTimeAtCurrentNode(List<PilotActivity> activities, PilotDuty pilotDuty, List<PilotAllocationChangeLog> changeLogs, PilotCacheObject pilotCacheObject);
  DateTime getNextAvailabilityTimeAfterDuty(PilotDuty duty, List<PilotActivity> activities);
  long getRestTimeForAwayPilot(Long drivingDurationInMillis, Long drivingDistanceInMetres, PilotRole pilotRole);
  List<Pair<String, Long>> getRestTimeForPitstopPairs(List<String> queryStrings);
  void createRestCompletionEvent(Long pilotDutyId, DateTime executionTimestamp);

  /**
   * Away rest in millis for a drive from startNode (leaving at startTime) to endNode (arriving at
   * endTime): the drive lasts the time between, over the stored hop distance of the two nodes.
   */
  Long getRestTimeForAwayPilotAux(DateTime startTime, DateTime endTime, PilotRole pilotRole,
      NodeDto startNode, NodeDto endNode);

  /**
   * Home rest in millis after the pilot's current round of simulated activities (those after the
   * last one that ended at the parent node), by the duty-length rest table.
   */
  Long getRestTimeForHomePilotBasedOnRoundActivityDuration(PilotStateDTO pilot,
      Map<Long, List<DummyPilotActivity>> pilotIdToActivitiesMap);
}
