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

/**
 * Reference data of the duty-level flat incentives (base payout, city allowance, hiring, weekend):
 * the rate and cap that apply, the eligibility thresholds and what the duty achieved.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveDutyDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144802L;

  private Float baseRate;
  private Float maxValue;
  private Double minDistance;
  private Long minDutyCycle;
  private Double totalDistanceInKm;
  private Long dutyCycleMillis;
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;
  private DateTime actualReportTimestamp;
  private DateTime expectedReportTimestamp;
  private Boolean doneMtrfDuty;
}
