/*
 * Carries a vehicle number and vntId through the event framework, with Lombok generating the
 * accessors.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VehicleInAllocationWindowEvent extends AbstractEvent {

  private String vehicleNumber;
  private Long vntId;

  /**
   * Joins the fields with a colon, e.g. "AB12:7", and a null field shows as "null".
   */
  public String getKey(){
    return this.vehicleNumber + ":" + this.vntId;
  }
}
