/*
 * Event for holding a vehicle, carrying a vnt id and a vehicle number. It is keyed by the vnt id
 * and gated by the VEHICLE_HOLD_EVENT control flag, and because it has no no-argument constructor,
 * instances come only from the all-args constructor or the builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.EventControlEnums;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vntId", "vehicleNumber"})))
@Builder
public class VehicleHoldEvent extends AbstractEvent {

  private static final long serialVersionUID = 7291698604100634116L;

  private Long vntId;
  private String vehicleNumber;

  public String getKey() {
    // Only vntId forms the key, and a null vntId throws NullPointerException.
    return vntId.toString();
  }

  public boolean isValid() {
    return EventControlEnums.VEHICLE_HOLD_EVENT.booleanValue();
  }

}
