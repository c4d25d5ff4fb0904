/*
 * Lists pilots by hub code and by their state there, resets a pilot to a node, and maps users to
 * PilotDto or PrimePanelPilotData views.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PrimePanelPilotData;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;
import java.util.Map;

/**
 * The pilot availability service, implemented by PilotAvailabilityServiceImpl.
 */
public interface PilotAvailabilityService {
  List<PilotDto> getPilotDtosFromUser(List<User> availablePilots);
  /**
   * Overload that takes a ready map of Long keys to PilotCacheObject, alongside the one that takes
   * only the users.
   */
  List<PilotDto> getPilotDtosFromUser(List<User> availablePilots, Map<Long, PilotCacheObject> pilotStateMap);
  /**
   * forReport is a Boolean, so null can be passed; how null is read is left to the implementation.
   */
  List<PilotDto> getAvailablePilotsAtHub(String hubCode, Boolean forReport);
  List<PilotDto> getRestPilotsAtHub(String hubCode);
  List<PilotDto> getArrivingPilotsAtHub(String hubCode);
  /**
   * Declares the broad checked Exception, so every caller must catch or rethrow it; the node is
   * given as an id plus a NodeType.
   */
  void resetPilot(Long pilotId, Long hubId, NodeType nodeType, Long associatedUserId, String reason, HistoryTriggerSource triggerSource) throws Exception;
  List<PilotDto> getMissedPilotActivitiesForHub(String hubCode);
  List<PilotDto> getPilotsAtClientWarehouse(String hubCode);
  List<PrimePanelPilotData> getPilotsForHub(String hubCode);
  List<PrimePanelPilotData> getPilotsForAllHubs();
  List<PilotDto> getEligiblePilotsForTracking(Long trackingId);
  List<PilotDto> getNotAcceptedDutyPilots(String hubCode);
  List<PilotDto> getWaitingPilotsOfHubAtAwayNodes(String hubCode);

  /**
   * Pilots of the active activities that start on each of the trackings, keyed by tracking id;
   * trackings without any are left out.
   */
  Map<Long, List<BasicPilotInfoDTO>> getAllocatedTrackings(List<Long> trackingIds);
}
