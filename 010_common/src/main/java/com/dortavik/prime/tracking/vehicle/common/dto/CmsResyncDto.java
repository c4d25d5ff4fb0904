/*
 * Holds trip ids split into two lists, invalid-time and valid-time. Either list stays null until
 * it is set.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CmsResyncDto {

  private List<Long> invalidTimeTrips;
  private List<Long> validTimeTrips;
}
