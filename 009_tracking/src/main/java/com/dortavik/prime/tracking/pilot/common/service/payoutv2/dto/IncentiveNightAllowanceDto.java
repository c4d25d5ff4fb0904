/*
 * Lombok value object for the night allowance with getters, setters, a builder, an all-args
 * constructor and an equals that also compares the ReferenceData fields. Unlike the duty-level
 * DTOs, it carries only the thresholds and report times, not the achieved distance or duty cycle.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/** Reference data of the night allowance: paid when the expected report time falls in the night window. */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveNightAllowanceDto extends ReferenceData {

  /**
   * The ID is fixed, so serialized instances stay readable as long as the fields are unchanged.
   */
  private static final long serialVersionUID = 1654060144805L;

  private Float baseRate;
  private Float maxValue;
  private Double minDistance;
  private Long minDutyInMillis;
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;
  private DateTime actualReportTimestamp;
  private DateTime expectedReportTimestamp;
  private Boolean doneMtrfDuty;
}
