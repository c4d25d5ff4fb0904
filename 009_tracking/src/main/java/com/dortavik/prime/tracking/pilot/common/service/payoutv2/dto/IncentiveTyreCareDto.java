/*
 * Lombok-generated data holder for tyre-care incentive inputs: rates and cap, driven duty time and
 * distance next to their minimum thresholds, linked tickets, incentive type and subtype, and
 * expected versus actual report times. Unknown JSON properties are skipped when Jackson reads it.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.dto.TicketMetaInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality and hash code also include the fields inherited from ReferenceData.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
public class IncentiveTyreCareDto extends ReferenceData {

  private static final Logger log = LoggerFactory.getLogger(IncentiveTyreCareDto.class);
  private static final long serialVersionUID = 1654060144792L;
  private Float baseRate;
  private Float maxValue;
  private Long dutyCycleDrivenInMillis;
  private Long minDutyCycleForIncentive;
  private Double totalDistanceDrivenInKm;
  private Double minDistanceForIncentive;
  private List<TicketMetaInfoDto> ticketMetaInfoDtoList;
  private IncentiveType incentiveType;
  private DateTime expectedReportTimestamp;
  private DateTime actualReportTimestamp;
  private IncentiveSubType incentiveSubType;
  /**
   * Only the no-args constructor keeps this false default; builder or all-args construction leaves
   * it null unless set.
   */
  private Boolean doneMtrfDuty = false;
}
