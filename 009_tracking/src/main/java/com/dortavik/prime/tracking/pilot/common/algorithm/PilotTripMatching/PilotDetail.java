/*
 * Holds one pilot's data for matching. Match keys pilots by id and filters and ranks them by nat
 * against a vehicle's ETD window. Pilots from the allocation-node bucket are ranked by initialNAT.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching;

import com.dortavik.prime.tracking.common.enums.PilotState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class PilotDetail {

  private Long id;
  private DateTime initialNAT;
  private DateTime nat;
  private PilotState pilotState;
  private boolean atHomeNode;
}
