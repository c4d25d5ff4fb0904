/*
 * Event that holds a vntId and a vehicle number and is keyed by the vntId alone. Whether it is
 * valid depends on a global switch. The public constructor is tagged with ConstructorProperties
 * naming both fields in order.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.EventControlEnums;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vntId", "vehicleNumber"})))
public class BeatExtensionRecommendEvent extends AbstractEvent {

  private static final long serialVersionUID = -3081126065895838398L;

  private Long vntId;
  private String vehicleNumber;

  // Two events with the same vntId but different vehicle numbers have the same key.
  @Override
  public String getKey() {
    return vntId.toString();
  }

  // Validity comes only from the BEAT_EXTENSION_RECOMMEND_EVENT switch and never from the fields,
  // so a null vntId still counts as valid.
  @Override
  public boolean isValid() {
    return EventControlEnums.BEAT_EXTENSION_RECOMMEND_EVENT.booleanValue();
  }
}
