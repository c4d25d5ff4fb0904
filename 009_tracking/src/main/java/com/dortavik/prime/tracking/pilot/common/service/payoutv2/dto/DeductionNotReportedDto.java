/*
 * Holds the inputs of a not-reported deduction: a base rate, a maximum, the incentive type and
 * subtype, and the expected report time. It has no expression, actual report time or pilot id.
 * Lombok supplies accessors, a builder limited to these five fields, and equality that includes
 * the superclass.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeductionNotReportedDto extends ReferenceData {

  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(DeductionNotReportedDto.class);
  private static final long serialVersionUID = 1654060144776L;

  /**
   * Both numbers are boxed Floats, so they read as null rather than zero when the payload omits
   * them.
   */
  private Float baseRate;
  private Float maxValue;
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;
  private DateTime expectedReportTimestamp;
}
