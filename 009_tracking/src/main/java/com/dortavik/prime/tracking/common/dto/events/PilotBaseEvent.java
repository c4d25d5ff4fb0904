/*
 * Carries a pilot event at a node with the pilot's reported coordinates, vehicle, pilot, tracking
 * record and the source that triggered the history entry.
 */
package com.dortavik.prime.tracking.common.dto.events;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PilotBaseEvent extends PrimeBaseEvent {

  protected NodeType nodeType;
  protected Long nodeId;
  protected Double pilotLat;
  protected Double pilotLng;
  protected String vehicleNumber;
  protected Long pilotId;
  protected Long vehicleNodeTrackingId;
  protected String historyTriggerSource;

  /**
   * Prints type, time, node and vehicle, for example "PILOT_EVENT_VEHICLE_STOP(<time>) :
   * PITSTOP(42), #<vehicle>".
   */
  @Override
  public String toString() {
    return eventType + "(" + eventTimestamp + ") : "
        + nodeType + "(" + nodeId + "), #" + vehicleNumber;
  }
}
