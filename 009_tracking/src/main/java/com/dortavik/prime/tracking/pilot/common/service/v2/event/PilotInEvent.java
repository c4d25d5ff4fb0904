/*
 * Event pairing a pilot id with a node. It is keyed by both values and gated by the PILOT_IN_EVENT
 * control flag, and Lombok generates the accessors, toString, both constructors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.common.dto.NodeDto;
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PilotInEvent extends AbstractEvent {

  private static final long serialVersionUID = 1880903534869997091L;
  private Long pilotId;
  private NodeDto nodeDto;

  @Override
  public String getKey() {
    // String concatenation does not throw on null: a missing pilotId or nodeDto appears as the
    // text null. The node part is whatever NodeDto.toString yields, so pilot 42 gives "42:"
    // followed by that text.
    return pilotId + ":" + nodeDto;
  }

  public boolean isValid() {
    return EventControlEnums.PILOT_IN_EVENT.booleanValue();
  }
}
