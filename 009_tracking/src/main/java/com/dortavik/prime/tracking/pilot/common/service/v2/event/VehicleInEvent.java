/*
 * Event for a vehicle coming in. It carries the vehicle number and a vnt id, is keyed by the vnt
 * id, and is gated by the VEHICLE_IN_EVENT control flag.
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
public class VehicleInEvent extends AbstractEvent {

  private static final long serialVersionUID = -3081126065895838398L;

  private String vehicleNumber;
  private Long vntId;

  @Override
  public String getKey() {
    // Unlike the arriving event, the key leaves out vehicleNumber. A null vntId throws
    // NullPointerException here.
    return vntId.toString();
  }

  public boolean isValid() {
    return EventControlEnums.VEHICLE_IN_EVENT.booleanValue();
  }
}
