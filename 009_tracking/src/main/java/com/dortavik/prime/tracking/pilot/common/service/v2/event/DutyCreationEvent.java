/*
 * Event keyed by a pilot id, whose validity depends on a global switch. Lombok generates its
 * accessors, constructors and builder.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class DutyCreationEvent extends AbstractEvent {

  private static final long serialVersionUID = -6822038559475903680L;

  private Long pilotId;

  /**
   * The key is the pilot id as text; a null id throws NullPointerException.
   */
  @Override
  public String getKey() {
    return pilotId.toString();
  }

  /**
   * The DUTY_CREATION_EVENT switch alone decides the result, whatever the field values are.
   */
  @Override
  public boolean isValid() {
    return EventControlEnums.DUTY_CREATION_EVENT.booleanValue();
  }
}
