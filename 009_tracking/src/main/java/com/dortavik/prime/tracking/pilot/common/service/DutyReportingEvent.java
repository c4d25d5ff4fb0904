/*
 * Event that pairs a pilot id with a node DTO. Lombok generates the accessors and both
 * constructors, and the all-args constructor exposes its parameter names through
 * ConstructorProperties.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.event.AbstractEvent;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId", "nodeDto"})))
public class DutyReportingEvent extends AbstractEvent {

  private Long pilotId;

  private NodeDto nodeDto;

  @Override
  public String getKey() {
    // Throws NullPointerException when pilotId is unset, for example after the no-arg constructor
    // with no setter call.
    return pilotId.toString();
  }
}
