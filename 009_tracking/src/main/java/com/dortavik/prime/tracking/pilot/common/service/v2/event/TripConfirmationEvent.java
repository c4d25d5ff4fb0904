/*
 * Event confirming a pilot for a line-haul trip. It is keyed by the trip id and the pilot id
 * together and gated by the TRIP_CONFIRMATION_EVENT control flag.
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
public class TripConfirmationEvent extends AbstractEvent {

  private static final long serialVersionUID = 434643263329554396L;

  /**
   * Both ids are primitive longs, so they default to 0 rather than null when left unset.
   */
  private long lineHaulTripId;

  private long pilotId;

  @Override
  public String getKey() {
    // Builds the key by joining the two ids with a hyphen, so trip 1001 and pilot 7 give "1001-7".
    // An unset field contributes 0 and nothing here throws.
    return lineHaulTripId + "-" + pilotId;
  }

  public boolean isValid() {
    return EventControlEnums.TRIP_CONFIRMATION_EVENT.booleanValue();
  }
}
