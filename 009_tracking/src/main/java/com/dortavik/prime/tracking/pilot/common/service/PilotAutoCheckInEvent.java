package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.event.AbstractEvent;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Scheduled check-in of a pilot at a node (handled by AutoCheckInEventHandler). The key is the
 * pilot id, so a pilot has at most one pending auto check-in and a new one replaces it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PilotAutoCheckInEvent extends AbstractEvent {

  private static final long serialVersionUID = 4321843360112930442L;

  private Long pilotId;

  private NodeDto nodeDto;

  @Override
  public String getKey() {
    return String.valueOf(pilotId);
  }
}
