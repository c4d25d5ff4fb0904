/*
 * Event naming the duty whose rest has completed. It is keyed by the duty id and gated by the
 * REST_COMPLETION_EVENT control flag.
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
public class RestCompletionEvent extends AbstractEvent {

  private static final long serialVersionUID = -6822038559475903680L;

  private Long dutyId;

  @Override
  public String getKey() {
    // A null dutyId throws NullPointerException here, so the builder or setter must supply it
    // before the key is read.
    return dutyId.toString();
  }

  public boolean isValid() {
    return EventControlEnums.REST_COMPLETION_EVENT.booleanValue();
  }
}
