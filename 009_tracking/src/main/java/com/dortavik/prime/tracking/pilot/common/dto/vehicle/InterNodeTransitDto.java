/*
 * Holds the waiting times at the previous and next nodes and the travel time between them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class InterNodeTransitDto {

  @Getter @Setter
  private Long prevNodeWaitingTime;

  @Getter @Setter
  private Long nextNodeWaitingTime;

  @Getter @Setter
  private Long travelTime;

}
