package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Reference data of a completed duty (PILOT_DUTY): its hours from the first activity's start to
 * completion, the pilot's hourly pay rate then, parent hub and trip sequence.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayoutPilotDutyDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144809L;

  private Long dutyHoursInMillis;
  private String tripSequence;
  private String parentHub;
  private Float payRate;
}
