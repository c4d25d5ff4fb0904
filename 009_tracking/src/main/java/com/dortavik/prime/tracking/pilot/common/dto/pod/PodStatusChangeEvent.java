/*
 * Event carrying a journey id and a cwhId, built with the builder or setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PodStatusChangeEvent {

  private Long journeyId;
  private Long cwhId;
}
