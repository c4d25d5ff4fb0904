/*
 * Holds the inputs of a total-distance incentive (expression, cap, trip and dry-run distances,
 * incentive type, report times) as a Jackson-mapped value whose equality also compares inherited
 * ReferenceData fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;

@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Slf4j
public class IncentiveTotalDistanceDto extends ReferenceData {
  private static final long serialVersionUID = 1654060144791L;
  private String expression;
  private Float maxValue;
  private Double tripDistanceInKm;
  private Double dryRunDistanceInKm;
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;
  private DateTime expectedReportTimestamp;
  private DateTime actualReportTimestamp;
  private Boolean doneCwhDuty;
  /**
   * Only the no-args constructor applies this FALSE default; the builder and all-args constructor
   * leave it null unless set.
   */
  private Boolean doneMtrfDuty = Boolean.FALSE;
}
