/*
 * Declares entry points that apply pilot duty actions from three origins: the app (user id,
 * request DTO and app version), the system (explicit action type, time, trigger source, node,
 * coordinates and a forced flag) and IVR (a User and an existing PilotDuty). getActionDto builds a
 * PilotActionRequestDTO from separate fields, and validateActionLocation and dutyPostAction both
 * take that DTO type.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import org.joda.time.DateTime;

public interface DutyActionService {

  /**
   * Also declares InvalidAccessTokenException; the system and IVR paths declare only
   * InvalidActionException.
   */
  PilotAppDutyDTO updatePilotActionFromApp(Long userId, PilotActionRequestDTO actionRequest, Integer appVersion)
      throws InvalidActionException, InvalidAccessTokenException;

  /**
   * Latitude and longitude arrive as Strings, and forced is a primitive boolean, so it cannot be
   * null.
   */
  PilotDuty updatePilotActionFromSystem(Long systemUserId, Long pilotId, Long actionId,
      PilotDutyActionType dutyType, DateTime actionTime, HistoryTriggerSource source, Long id, NodeType nodeType,
      boolean forced, Long nodeId, String lat, String lng) throws InvalidActionException;

  PilotActionRequestDTO getActionDto(Long pilotId, Long cId, PilotDutyActionType pilotDutyActionType,
      DateTime actionTime, Long id, NodeType secondNode);

  PilotDuty updatePilotActionFromIvr(User user, PilotDuty pilotDuty) throws InvalidActionException;

  /**
   * Returns a boolean and also declares InvalidActionException, so callers must handle both a
   * false result and a thrown exception.
   */
  boolean validateActionLocation(PilotActionRequestDTO actionRequest) throws InvalidActionException;

  void dutyPostAction(PilotActionRequestDTO actionRequest, PilotDuty duty);
}
