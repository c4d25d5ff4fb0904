package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * Reference data of the on-time duty reporting incentive of a trip: the common rate/threshold
 * part, the expected and actual report times, and an optional SpEL amount expression.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveOnTimeReportDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144806L;

  private IncentiveBaseDto baseDto;
  private DateTime actualReportTimestamp;
  private DateTime expectedReportTimestamp;
  private String expression;
  private Boolean doneCwhDuty;
}
