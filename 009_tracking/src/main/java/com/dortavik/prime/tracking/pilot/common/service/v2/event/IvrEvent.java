/*
 * Event carrying a pilot duty id, keyed by that id and gated by the IVR_EVENT control flag. Lombok
 * generates the accessors, toString, both constructors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.EventControlEnums;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IvrEvent extends AbstractEvent {

  private static final long serialVersionUID = -4781759971041145773L;

  private Long pilotDutyId;

  @Override
  public String getKey() {
    // pilotDutyId must be set before the key is read, because calling toString on a null Long
    // throws NullPointerException.
    return pilotDutyId.toString();
  }

  public boolean isValid() {
    return EventControlEnums.IVR_EVENT.booleanValue();
  }

}
