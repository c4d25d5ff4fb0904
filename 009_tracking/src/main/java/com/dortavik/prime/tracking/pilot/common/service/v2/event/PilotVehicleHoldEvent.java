/*
 * Event describing a vehicle hold for a pilot, keyed by its pilot and vnt ids, whose validity
 * follows a shared control switch.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.EventControlEnums;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class PilotVehicleHoldEvent extends AbstractEvent {

  private static final long serialVersionUID = 7291698604100634116L;

  private Long vntId;
  private Long pilotId;
  private String vehicleNumber;
  private NodeDto sourceNode;

  /**
   * The key is pilotId, a colon, then vntId, so pilotId 5 with vntId 12 gives "5:12"; a null id
   * becomes the text "null".
   */
  @Override
  public String getKey() {
    return pilotId + ":" + vntId;
  }

  /**
   * Reads only the VEHICLE_HOLD_EVENT control value and none of this event's fields, so all
   * instances give the same answer.
   */
  public boolean isValid() {
    return EventControlEnums.VEHICLE_HOLD_EVENT.booleanValue();
  }
}
