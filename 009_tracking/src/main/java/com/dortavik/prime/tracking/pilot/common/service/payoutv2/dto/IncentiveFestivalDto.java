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
 * Reference data of the festival incentive: the amount is a SpEL expression (e.g. {@code #amount(300, 500, #doneCwhDuty)}) evaluated
 * with whether the duty touched a client warehouse, capped at maxValue.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveFestivalDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144803L;

  private String expression;
  private Float maxValue;
  private Boolean doneCwhDuty;
  private Double minDistance;
  private Double totalDistanceInKm;
  private Long minDutyCycle;
  private Long dutyCycleMillis;
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;
  private DateTime actualReportTimestamp;
  private DateTime expectedReportTimestamp;
  private Boolean doneMtrfDuty;
}
