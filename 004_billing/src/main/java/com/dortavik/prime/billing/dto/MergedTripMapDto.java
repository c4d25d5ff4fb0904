/*
 * Stores forward/return trip pairings as two maps keyed from each side, so either trip id finds
 * its partner.
 */
package com.dortavik.prime.billing.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class MergedTripMapDto {

  private Map<Long, Long> returnTripByForwardTrip;
  private Map<Long, Long> forwardTripByReturnTrip;
}
