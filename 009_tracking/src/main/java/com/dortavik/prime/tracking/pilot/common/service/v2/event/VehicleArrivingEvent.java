/*
 * Event for a vehicle that is arriving. It carries the vehicle number and a vnt id, is keyed by
 * both, and is gated by the VEHICLE_ARRIVING_EVENT control flag.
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VehicleArrivingEvent extends AbstractEvent {

  private static final long serialVersionUID = 434643263329554396L;

  private String vehicleNumber;
  private Long vntId;

  @Override
  public String getKey() {
    // Joins the vehicle number and the id with a colon, so MH12AB1234 and 5 give "MH12AB1234:5".
    // Either value, if null, shows as the text null instead of throwing.
    return vehicleNumber + ":" + vntId;
  }

  public boolean isValid() {
    return EventControlEnums.VEHICLE_ARRIVING_EVENT.booleanValue();
  }

}
