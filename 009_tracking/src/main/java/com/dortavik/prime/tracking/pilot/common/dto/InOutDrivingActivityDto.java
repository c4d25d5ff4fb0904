/*
 * Pairs the driving activity coming into one vntId with the one going out of it. Lombok gives only
 * an all-arguments constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@AllArgsConstructor
@Getter
@Setter
public class InOutDrivingActivityDto {
  private Long vntId;
  private PilotActivity incomingDrivingActivity;
  private PilotActivity outgoingDrivingActivity;
}
