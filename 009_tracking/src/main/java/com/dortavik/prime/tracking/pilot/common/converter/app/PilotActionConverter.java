/*
 * Builds PilotAction records from two origins: an action request sent by a pilot, or an existing
 * activity together with its plan. Both overloads tag the action with the trigger source passed
 * in. The request version keeps the timestamp and scan string from the request. The activity
 * version stamps the current time and leaves the scan string null.
 */
package com.dortavik.prime.tracking.pilot.common.converter.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;

import org.joda.time.DateTime;

public final class PilotActionConverter {

  /**
   * The pilot and duty ids come from the caller, not from the request. Every other field,
   * including the timestamp, is taken from the request as is. A null request returns null.
   */
  public static PilotAction convertFrom(Long pilotId, Long dutyId, PilotActionRequestDTO requestDTO,
                                        HistoryTriggerSource source) {
    if (null == requestDTO) {
      return null;
    }

    PilotAction pilotAction = new PilotAction();
    pilotAction.setUserId(pilotId);
    pilotAction.setPilotDutyId(dutyId);
    pilotAction.setPilotActivityId(requestDTO.getActivityId());
    pilotAction.setActionType(requestDTO.getActionType());
    pilotAction.setLatitude(requestDTO.getLatitude());
    pilotAction.setLongitude(requestDTO.getLongitude());
    pilotAction.setNodeId(requestDTO.getNodeId());
    pilotAction.setNodeType(requestDTO.getNodeType());
    pilotAction.setScanString(requestDTO.getScanString());
    pilotAction.setTimestamp(requestDTO.getTimestamp());
    pilotAction.setSource(source);

    return pilotAction;
  }

  /**
   * Ids come from the activity, the node comes from the plan, and the action type and coordinates
   * come from the caller. If either the activity or the plan is null, the method returns null.
   * Null latitude or longitude values are copied through unchanged.
   */
  public static PilotAction convertFrom(PilotActivity pilotActivity,
                                        PilotActivityPlan pilotActivityPlan,
                                        PilotDutyActionType pilotDutyActionType,
                                        HistoryTriggerSource source,
                                        Double latitude,
                                        Double longitude) {
    if (null == pilotActivity || null == pilotActivityPlan) {
      return null;
    }

    PilotAction pilotAction = new PilotAction();
    pilotAction.setUserId(pilotActivity.getPilotId());
    pilotAction.setPilotDutyId(pilotActivity.getPilotDutyId());
    pilotAction.setPilotActivityId(pilotActivity.getId());
    pilotAction.setActionType(pilotDutyActionType);
    pilotAction.setLatitude(latitude);
    pilotAction.setLongitude(longitude);
    pilotAction.setNodeId(pilotActivityPlan.getNodeId());
    pilotAction.setNodeType(pilotActivityPlan.getNodeType());
    pilotAction.setScanString(null);
    // Joda DateTime.now() records the moment of conversion in the JVM's default time zone, not the
    // time the activity itself happened.
    pilotAction.setTimestamp(DateTime.now());
    pilotAction.setSource(source);

    return pilotAction;
  }
}
