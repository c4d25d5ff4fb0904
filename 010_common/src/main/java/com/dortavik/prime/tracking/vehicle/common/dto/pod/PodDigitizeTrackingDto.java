/*
 * Groups digitization elements under one POD tracking id and journey id. The Spring MultiValueMap
 * lets each string key hold several PodDigitizeElementDto entries.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.MultiValueMap;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PodDigitizeTrackingDto {

  private Long podTrackingId;
  private Long journeyId;
  private MultiValueMap<String, PodDigitizeElementDto> elementBySectionMap;
}
